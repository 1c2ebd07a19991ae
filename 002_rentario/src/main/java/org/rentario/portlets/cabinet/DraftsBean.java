/*
 * Renders an HTML table of the contact's unregistered documents that have no open task, where the
 * contact is linked as a correspondent with relation 1 and has an ACL row on the document's
 * content. setContact stores only the contact's LID. getSearchResult builds the query lazily
 * through buildSelect, loads the records with ECM.loadRecords and writes one table row per record.
 * The query is kept in a transient field, so it is rebuilt after deserialization.
 */
package org.rentario.portlets.cabinet;

import java.io.Serializable;
import java.util.Vector;

import javax.portlet.PortletException;

import org.rentario.DoceException;
import org.rentario.base.DoceRecord;
import org.rentario.dir.Employee;
import org.rentario.ecm.ECM;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.tables.AclTable;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.DocCorrsTable;
import org.rentario.jdbc.tables.DocumentsTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.rentario.jdbc.tables.TasksTable;

public class DraftsBean implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * When true, the next getSearchResult rebuilds the query; buildSelect resets it to false at
	 * its end.
	 */
	private boolean query_modified = false;

	public void setContact(Employee contact) {
		this.contactLid = contact.getLID();
	}
	/**
	 * Stays 0 until setContact is called, and the query captures its value when it is built, so
	 * set the contact before the first getSearchResult.
	 */
	private int contactLid = 0;

	/**
	 * Transient, so it is null after deserialization, and getSearchResult then rebuilds it.
	 */
	private transient AbstractTable select = null;

	public String getSearchResult() throws PortletException {
		StringBuffer ret = new StringBuffer();
		try{
			if(this.query_modified || this.select == null)buildSelect();
			Vector<DoceRecord> records = ECM.loadRecords(this.select, null);
			for(DoceRecord rec : records){
				String id = rec.getUniversalID().toString();
				// The universal ID serves as the row id and as the argument of the preview and
				// favourites handlers; text values go through CabinetBean.html, and only the first
				// URL is used for the link.
				ret.append("<tr id=\"").append(id).append("\"><td><a href=\"").append(CabinetBean.html(rec.getURL()[0])).append("\">")
					.append(CabinetBean.html(rec.getDisplayName())).append("</a><br>")
					.append(CabinetBean.html(rec.getSubject())).append("</td><td>")
					.append(CabinetBean.html(rec.getRegisterNumber())).append(' ')
					.append(CabinetBean.date(rec.getRegisterDate())).append("</td><td>")
					.append(CabinetBean.html(rec.getCreatorName())).append("</td><td>")
					.append(CabinetBean.names(rec.getAuthors())).append("</td><td>")
					.append("<a href=\"#\" onclick=\"return cabinetPreview(this,'").append(id).append("')\">Просмотр</a> ")
					.append("<a href=\"#\" onclick=\"return cabinetDo(this,'addToFavorits','id','").append(id).append("')\">В избранное</a></td></tr>");
			}
			// The table wrapper is added only around rows, so an empty result returns an empty
			// string.
			if(!records.isEmpty())
				ret.insert(0, "<table class=\"cabinet-list\">").append("</table>");
		}catch(Exception e){
			throw new PortletException(e);
		}
		return ret.toString();
	}

	private void buildSelect() throws DoceException{
		DocumentsTable docDoc = new DocumentsTable();
		ContentTable docCnt =new ContentTable();
		SubjectsTable docSubj = new SubjectsTable();

		// docCnt, docSubj and docDoc are kept in locals so the conditions below can point at the
		// same table instances inside the query; the other content and subject tables are only
		// passed in.
		this.select = ECM.getRecordsTable(null, docCnt, docSubj,
				new ContentTable(), new SubjectsTable(),
				new ContentTable(), new SubjectsTable(), docDoc);

		ContentTable taskCnt = new ContentTable();
		TasksTable tasks = new TasksTable();
		// The subquery joins content to tasks on LID and is tied to the outer document through
		// PARENT_LID, with non-history tasks whose status is below 4.
		taskCnt.joinWith(taskCnt, tasks, AbstractTable.JOINS.INNER,
				ContentTable.ITEMS.LID, TasksTable.ITEMS.LID);
		taskCnt.getWhere()
		.addEqual(taskCnt, ContentTable.ITEMS.PARENT_LID, DocumentsTable.ITEMS.LID, docDoc)
		.addEqual(tasks, TasksTable.ITEMS.ISHISTORY, 0)
		.addLower(tasks, TasksTable.ITEMS.STATUS, 4);
		// NOT EXISTS drops any document that still has such a task, and REGISTRATED = 0 keeps only
		// unregistered documents.
		this.select.getWhere()
		.addNotExists(taskCnt)
		.addEqual(docDoc,DocumentsTable.ITEMS.REGISTRATED,0);

		DocCorrsTable corrs = new DocCorrsTable();
		// The contact must appear in a correspondent row with relation 1 for this document.
		corrs.getWhere().addEqual(corrs, DocCorrsTable.ITEMS.DOC_LID,
				DocumentsTable.ITEMS.LID, docDoc);
		corrs.getWhere()
		.addEqual(corrs, DocCorrsTable.ITEMS.RELATION, 1)
		.addEqual(corrs, DocCorrsTable.ITEMS.CORR_LID, this.contactLid);
		this.select.getWhere().addExists(corrs);

		AclTable acl = new AclTable();
		// The contact must also have an ACL row on the document's content.
		acl.getWhere()
		.addEqual(acl, AclTable.ITEMS.CNT_LID, ContentTable.ITEMS.LID, docCnt)
		.addEqual(acl, AclTable.ITEMS.USER_LID, this.contactLid);
		this.select.getWhere().addExists(acl);

		this.query_modified = false;
	}
}
