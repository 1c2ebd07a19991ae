/*
 * Searches the documents connected with one contact and renders them as an HTML table. The search
 * can be filtered by the contact's relation to a document, an inclusive registration-date range
 * and a text match. Each filter setter raises query_modified on a real change, and getSearchResult
 * rebuilds the query through buildSelect only when that flag is set or no query exists yet.
 * contactLid is used both by the relation filter and by the access check. setContact does not
 * raise the flag, so a query that is already built keeps the former contact until a filter
 * changes.
 */
package org.rentario.portlets.cabinet;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.portlet.PortletException;

import org.rentario.DoceException;
import org.rentario.base.DoceRecord;
import org.rentario.dir.Employee;
import org.rentario.ecm.ECM;
import org.rentario.jdbc.AbstractSelect;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.AclTable;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.DocCorrsTable;
import org.rentario.jdbc.tables.DocumentsTable;
import org.rentario.jdbc.tables.SubjectsTable;

public class DocHistBean implements Serializable {
	private static final long serialVersionUID = 1L;
    /**
     * One formatter is shared by all instances. SimpleDateFormat is not thread-safe, so every use
     * is synchronized on it.
     */
    private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    
    /**
     * Raised with |= by the setters, so once set it stays set even if a later call restores the
     * old value. Only the end of buildSelect clears it.
     */
    private boolean query_modified = false;

	/**
	 * Any value other than "auth" or "sign", including "", applies no relation filter.
	 */
	private String relation = ""; // auth, sign
    private Date docDateFrom = null; 
    private String docDateFromError = null; 
    private Date docDateTo = null; 
    private String docDateToError = null; 
    private String text = ""; 
    
    public String getRelation() {
		return relation;
	}
    public void setRelation(String relation) {
    	// Sets query_modified when this value differs from the current one.
    	if(query_modified |= !this.relation.equals(relation))
    		this.relation = relation;
	}
    
	public String getDocDateFrom() {
        if(docDateFrom == null) return "";
        synchronized(df) { return df.format(docDateFrom); }
	}
	// returns the new field value; a parse error leaves the field unchanged
	private Date setDateFromString(String date, Date field) throws ParseException {
		// date must not be null. An empty string clears the field. A parsed date equal to the
		// current one leaves both the field and the flag untouched, so the flag rises only on a
		// real change.
		if(date.length()>0) {
			Date d;
			synchronized(df) { d = df.parse(date); }
			if(query_modified |= !d.equals(field)) field = d;
		} else 
			if(query_modified |= (field!=null))
				field = null;
		return field;
	}
	public void setDocDateFrom(String date) {
		// Cleared first so that only the latest parse failure is reported.
		docDateFromError = null;
		try {
			docDateFrom = setDateFromString(date, docDateFrom);
		} catch (ParseException e) {
			// The concatenation yields the text "null" when the message is null, so the error
			// stays non-null whenever parsing fails.
			docDateFromError = "" + e.getMessage();
		}
	}
	public String getDocDateFromError() {
		return docDateFromError;
	}

	public String getDocDateTo() {
        if(docDateTo == null) return "";
        synchronized(df) { return df.format(docDateTo); }
	}
	public void setDocDateTo(String date) {
		docDateToError = null;
		try {
			docDateTo = setDateFromString(date, docDateTo);
		} catch (ParseException e) {
			docDateToError = "" + e.getMessage();
		}
	}
	public String getDocDateToError() {
		return docDateToError;
	}
    
	public String getText() {
		return text;
	}
	/**
	 * text must not be null, because buildSelect reads its length.
	 */
	public void setText(String text) {
    	if(query_modified |= !this.text.equals(text))
    		this.text = text;
	}
	
	public void setContact(Employee contact) {
		contactLid = contact.getLID();
	}
	private int contactLid = 0; 
    /**
     * Transient, so after deserialization it is null and the next search rebuilds it.
     */
    private transient AbstractTable select = null;    
	public String getSearchResult() throws PortletException {
    	StringBuffer ret = new StringBuffer();
    	try {
			if(query_modified || select==null)
				buildSelect();
	        // The names after each colon match the result aliases added in buildSelect.
	        Vector<DoceRecord> records = ECM.loadRecords(select, new String[] {
	        	"i:DocID0", "b:DocID1",	"d:TaskModified" }
	           );
	        for(DoceRecord rec : records) {
	        	String id = rec.getUniversalID().toString();
	        	// Each row is keyed by the record's universal id, which the preview and favourites
	        	// links also pass to the page scripts.
	        	ret.append("<tr id=\"").append(id).append("\"><td><a href=\"").append(CabinetBean.html(rec.getURL()[0])).append("\">")
	        		.append(CabinetBean.html(rec.getDisplayName())).append("</a><br>")
	        		.append(CabinetBean.html(rec.getSubject())).append("</td><td>")
	        		.append(CabinetBean.html(rec.getRegisterNumber())).append(' ')
	        		.append(CabinetBean.date(rec.getRegisterDate())).append("</td><td>")
	        		.append(CabinetBean.names(rec.getAuthors())).append("</td><td>")
	        		.append(CabinetBean.names(rec.getSigners())).append("</td><td>")
	        		.append(CabinetBean.date((Date) rec.getLoadedProperty("d:TaskModified"))).append("</td><td>")
	        		.append("<a href=\"#\" onclick=\"return cabinetPreview(this,'").append(id).append("')\">Просмотр</a> ")
	        		.append("<a href=\"#\" onclick=\"return cabinetDo(this,'addToFavorits','id','").append(id).append("')\">В избранное</a></td></tr>");
	        }
	        // With no records the method returns only a message. The table wrapper is inserted
	        // around the rows only when rows exist.
	        if(records.isEmpty())
	        	ret.append("Документов не найдено");
	        else
	        	ret.insert(0, "<table class=\"cabinet-list\">").append("</table>");
    	} catch(Exception e) {
    		// Any failure, including one inside buildSelect, is rethrown wrapped in a
    		// PortletException.
    		throw new PortletException(e);
    	}
		return ret.toString();
	}
    /**
     * Lists each document once with the latest modification time among its child content rows,
     * newest first. The relation, the date range, the text and an access check are added as WHERE
     * conditions.
     */
    private void buildSelect() throws DoceException {
    	DocumentsTable docDoc = new DocumentsTable();
    	ContentTable docCnt = new ContentTable();
    	SubjectsTable docSubj = new SubjectsTable();
    	    	
        select = ECM.getRecordsTable(null, docCnt, docSubj,
        		new ContentTable(), new SubjectsTable(), 
        		new ContentTable(), new SubjectsTable(),
        		docDoc);

        // last task history modified date
        ContentTable taskCnt = new ContentTable();
        // The inner join drops documents that have no child content row.
        select.joinWith(docCnt, taskCnt, AbstractTable.JOINS.INNER, ContentTable.ITEMS.LID, ContentTable.ITEMS.PARENT_LID);
        select.setGrouping(docCnt, ContentTable.ITEMS.LID);
        // select columns		        
        select.addToResult(ContentTable.ITEMS.CLASS_ID, "DocID0", docCnt)
        		.addToResult(ContentTable.ITEMS.UID, "DocID1", docCnt)
        		.addToResult("MAX(?)", ContentTable.ITEMS.MODIFIED, "TaskModified", taskCnt);
        select.setOrder(taskCnt, ContentTable.ITEMS.MODIFIED, AbstractSelect.ORDERS.DESC);

        DocCorrsTable corrs = new DocCorrsTable();
        corrs.getWhere().addEqual(corrs, DocCorrsTable.ITEMS.DOC_LID, DocumentsTable.ITEMS.LID, docDoc);
        if("auth".equals(relation)) {
        	// Relation code 1 is used for "auth" and 2 for "sign". Both the code and the contact
        	// are checked in an EXISTS subquery tied to the document.
        	corrs.getWhere().addEqual(corrs, DocCorrsTable.ITEMS.RELATION, Integer.valueOf(1))
        		.addEqual(corrs, DocCorrsTable.ITEMS.CORR_LID, Integer.valueOf(contactLid));
            select.getWhere().addExists(corrs);
        } else if("sign".equals(relation)) {
        	corrs.getWhere().addEqual(corrs, DocCorrsTable.ITEMS.RELATION, Integer.valueOf(2))
    			.addEqual(corrs, DocCorrsTable.ITEMS.CORR_LID, Integer.valueOf(contactLid));
        	select.getWhere().addExists(corrs);
        }

        if(docDateFrom!=null) {
        	// The date bounds are inclusive at both ends, and each bound applies only when it is
        	// set.
        	select.getWhere().addGreateOrEqual(docDoc, DocumentsTable.ITEMS.REG_DATE, docDateFrom);
        }

        if(docDateTo!=null) {
        	select.getWhere().addLowerOrEqual(docDoc, DocumentsTable.ITEMS.REG_DATE, docDateTo);
        }

        if(text.length()>0) {
        	// The text matches as a substring of the title, the comment or the register number,
        	// any one of which is enough.
        	select.getWhere().add(Condition.createOr()
        		.addLike(docSubj, SubjectsTable.ITEMS.TITLE, "%"+text+"%")
        		.addLike(docSubj, SubjectsTable.ITEMS.COMMENT, "%"+text+"%")
        		.addLike(docDoc, DocumentsTable.ITEMS.REG_NUMBER, "%"+text+"%"));
        }

    	AclTable acl = new AclTable();
    	// A document is listed only if the contact has an ACL entry on at least one of its child
    	// content rows.
    	acl.getWhere().addEqual(acl, AclTable.ITEMS.CNT_LID, ContentTable.ITEMS.LID, taskCnt)
    		.addEqual(acl, AclTable.ITEMS.USER_LID, Integer.valueOf(contactLid));
    	select.getWhere().addExists(acl);
        
    	// Cleared only after the query is fully built, so a failure partway through leaves the
    	// flag set and the next search rebuilds.
    	query_modified = false;
	}

}
