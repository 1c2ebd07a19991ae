/*
 * Holds a lightweight directory entry (LID, universal ID, title, comment, department,
 * organization, counters and audit fields), built either from one row of a joined content query or
 * by copying another DirName. The static expand adds the needed joins and result columns to a
 * select, load runs it and turns each row into an instance, and the ResultSet constructor reads
 * exactly the columns expand added. Rendering, replication, text extraction and creator or
 * modifier lookups go through Directory.getDirName with the stored LID and a connection from
 * Rentario. Several interface methods return fixed values, and save refuses to persist.
 */
package org.rentario.dir;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.AbstractContent;
import org.rentario.base.DoceContainer;
import org.rentario.base.DoceContentCategory;
import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.ContentTable.ITEMS;
import org.rentario.jdbc.tables.DepartmentsTable;
import org.rentario.jdbc.tables.OrgsTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Serializable; loadedProperties and fthighlight are package-visible, so setLoadedProperty and
 * setFThighlight are not the only writers.
 */
public class DirNameImp implements DirName, Serializable {
    private static final long serialVersionUID = -4949115480620251973L;

    private String name = null;
    private String comment = null;

    private int siteId = 0;
    private DoceUID uid = null;
    protected int depLid = 0;
    private String depName = null;
    protected int orgLid = 0;
    private String orgName = null;
    
    /**
     * Row key that the delegating methods pass to Directory.getDirName to reload the full object.
     */
    private int lid = 0;
    
    private int expandableItemsCount = 0;
    private int itemsCount = 0;

    Hashtable<String, Object> loadedProperties = null;
    
	private Timestamp created;
	private int creatorLid;
	private Timestamp modified;
	private int modifierLid;
	private boolean pendingRemove;

	/**
	 * Each join is skipped when select is itself that table or already joins it, so calling expand
	 * again on the same select adds no duplicate joins. Subjects is an inner join, so rows without
	 * a subject are dropped; departments and organizations are left joins, so their names may come
	 * back null.
	 */
	protected static void expand(AbstractTable select, SQLItem key) {
		// When select is already the content table it is used directly, and later joins hang off
		// it instead of a new ContentTable.
		ContentTable cnt = select instanceof ContentTable ? (ContentTable) select : new ContentTable();
		if (!(select instanceof ContentTable))
			if (!select.isJoinedWith(cnt))
				select.joinWith(select, cnt, AbstractTable.JOINS.INNER, key, ITEMS.LID)
					.addToResult(ITEMS.ANY, cnt);
		SubjectsTable subj = new SubjectsTable();
		if (!(select instanceof SubjectsTable))
			if (!select.isJoinedWith(subj))
				select.addToResult(SubjectsTable.ITEMS.TITLE, subj)
					.addToResult(SubjectsTable.ITEMS.COMMENT, subj)
					.joinWith(cnt, subj, AbstractTable.JOINS.INNER, ITEMS.LID, SubjectsTable.ITEMS.LID);
		DepartmentsTable depts = new DepartmentsTable();
		if (!(select instanceof DepartmentsTable))
			if (!select.isJoinedWith(depts))
				select.addToResult(DepartmentsTable.ITEMS.NAME, depts)
					.joinWith(cnt, depts, AbstractTable.JOINS.LEFT, ITEMS.DEPARTMENT_LID, DepartmentsTable.ITEMS.LID);
		OrgsTable orgs = new OrgsTable();
		if (!(select instanceof OrgsTable))
			if (!select.isJoinedWith(orgs))
				select.addToResult(OrgsTable.ITEMS.NAME, orgs)
					.joinWith(cnt, orgs, AbstractTable.JOINS.LEFT, ITEMS.PARENT_LID, OrgsTable.ITEMS.LID);
	}
	
	/**
	 * Requires a select that the ResultSet constructor can read after expand; returns an empty
	 * Vector when no rows match.
	 */
	static Vector<DirName> load (AbstractTable select, SQLItem key) throws DoceException {
		expand(select, key);
        Vector<DirName> v = new Vector<DirName>();

		try {
			PreparedStatement st = select.prepareSelect();
			try {
				ResultSet rs = st.executeQuery();
				while (rs.next()) v.add(new DirNameImp(rs));
				rs.close();
			} finally {
				// The statement is closed in finally whether the query succeeds or throws.
				st.close();
			}
		} catch (SQLException e) {
			// Any SQLException is rethrown wrapped with an empty message.
			throw new DoceException("", e);
		}
		return v;
	}

	/**
	 * Reads columns by name, so every column used here must be in the result, which expand
	 * arranges. SQL NULL gives 0 from getInt and null from getString, so a row with no department
	 * has depLid 0 and depName null.
	 */
	protected DirNameImp (ResultSet rs) throws SQLException {
		int classId = rs.getInt(ITEMS.CLASS_ID.getName());
		
		lid = rs.getInt(ITEMS.LID.getName());
		uid = new DoceUID(DoceClass.get(classId), rs.getBytes(ITEMS.UID.getName()));
		itemsCount = rs.getInt(ITEMS.ITEM_COUNT.getName());
		expandableItemsCount = rs.getInt(ITEMS.EXPITEM_COUNT.getName());

		name = rs.getString(SubjectsTable.ITEMS.TITLE.getName());
		comment = rs.getString(SubjectsTable.ITEMS.COMMENT.getName());
		siteId = rs.getInt(ITEMS.HOME_SITE.getName());
		depLid = rs.getInt(ITEMS.DEPARTMENT_LID.getName());
		depName = rs.getString(DepartmentsTable.ITEMS.NAME.getName());
		orgLid = rs.getInt(ITEMS.PARENT_LID.getName());
		orgName = rs.getString(OrgsTable.ITEMS.NAME.getName());

		created = rs.getTimestamp(ITEMS.CREATED.getName());
		creatorLid = rs.getInt(ITEMS.CREATOR_LID.getName());
		modified = rs.getTimestamp(ITEMS.MODIFIED.getName());
		modifierLid = rs.getInt(ITEMS.MODIFIER_LID.getName());
		// Any positive flag value counts as pending removal; 0 or NULL does not.
		pendingRemove = rs.getInt(ITEMS.PENDING_REMOVE.getName()) > 0;
	}
    
    /**
     * Only identity, title, comment, site and the two names are copied; depLid, orgLid, counts,
     * timestamps and creator or modifier LIDs keep their defaults, so getCreated, getModifier and
     * similar return null or look up LID 0.
     */
    protected DirNameImp (DirName obj) throws DoceException {
    	lid = obj.getLID();
    	uid = obj.getUniversalID();
    	name = obj.getDisplayName();
    	comment = obj.getComment();
    	if (obj instanceof AbstractContent) siteId = ((AbstractContent)obj).getHomeSiteId();
    	// Checked after the AbstractContent case, so a DirNameImp source supplies its own stored
    	// siteId.
    	if (obj instanceof DirNameImp) siteId = ((DirNameImp)obj).siteId;
    	if (obj instanceof OrgStructure) {
    		OrgStructure stru = (OrgStructure) obj;
            depName = stru.getParentDepName();
            orgName = stru.getOrgName();
    	}
    }
	
	@Override
	public String getDisplayName() {
		return name;
	}

	@Override
	public String getComment() {
		// Builds text by entry class; StringBuffer appends a null part as the text null. For a
		// user with comment "Engineer", department "Sales" and organization "North", the result is
		// "Engineer, Sales, North".
		StringBuffer b = new StringBuffer();
		switch (DoceClass.get(uid.getClassID())) {
		case USER: b.append(comment).append(", ").append(depName).append(", ").append(orgName); break;
		case ORGANIZATION: b.append(comment); break;
		default:
			// Other classes skip a missing department, giving just the organization name, for
			// example "North".
			if (depName != null) b.append(depName).append(", ");
			b.append(orgName);
		}
		
		return b.toString();
	}

	@Override
	public Node replicate(Document document) throws DoceException {
		// Delegates to the full object loaded again by lid, on a connection from Rentario.
		return Directory.getDirName(lid,Rentario.getConnection()).replicate(document);
	}

	@Override
	public Node toNode(Document dom) throws DoceException {
		// Like replicate, this reloads the full entry by LID and asks it to build the node.
		return Directory.getDirName(lid,  Rentario.getConnection()).toNode(dom);
	}

	@Override
	public int getLID() {
		return lid;
	}

	@Override
	public DoceUID getUniversalID() {
		return uid;
	}

	@Override
	public boolean isStranger() throws DoceException {
		// True exactly when a home site was set, that is, siteId is not 0.
		if(siteId !=0 )
			return true;
	    else return false;
	}

	@Override
	public Date getCreated() throws DoceException {
		return created;
	}

	@Override
	public Date getModified() throws DoceException {
		return modified;
	}

	@Override
	public int getSize() {
		// This class keeps no size, category, creator name or full-text document; the methods
		// below return fixed null or 0.
		return 0;
	}

	@Override
	public void setCategory(DoceContentCategory category,
			DoceContainer container) throws DoceException {
	}

	@Override
	public String getCategoryName(DoceContainer container) throws DoceException {
		return null;
	}

	@Override
	public String getCreatorName() throws DoceException {
		return null;
	}

	@Override
	public String getModifierName() throws DoceException {
		return null;
	}

	@Override
	public DoceUID getCreatorUID() throws DoceException {
		return null;
	}

	@Override
	public DoceUID getModifierUID() throws DoceException {
		return null;
	}

	@Override
	public String getSubject() throws DoceException {
		return name;
	}

	@Override
	public String getHomeDepartmentName() {
		return depName;
	}

	@Override
	public String getTextOnly() throws DoceException {
		return Directory.getDirName(lid, Rentario.getConnection()).getTextOnly();
	}

	@Override
	public void setFThighlight(String text) {
		// Stored only in memory; setFTdoc below keeps nothing.
		fthighlight = text;
	}
	String fthighlight = null;

	@Override
	public String getFThighlight() {
		return fthighlight;
	}

	@Override
	public void setFTdoc(String docId) {
		
	}

	@Override
	public String getFTdoc() {
		return null;
	}

	@Override
	public DoceClass getContentType() {
		return DoceClass.get(uid.getClassID());
	}

	@Override
	public int getUiClassID() {
		return 0;
	}

	@Override
	public boolean isPendingRemove() {
		return pendingRemove ;
	}

	@Override
	public DirName getCreator() throws DoceException {
		// creatorLid is set only by the ResultSet constructor; a copied instance looks up LID 0.
		return Directory.getDirName(creatorLid, Rentario.getConnection());
	}

	@Override
	public DirName getModifier() throws DoceException {
		return Directory.getDirName(modifierLid, Rentario.getConnection());
	}

	@Override
	public int getItemsCount() {
		return itemsCount;
	}

	@Override
	public int getExpandableItemsCount() {
		return expandableItemsCount;
	}

	@Override
	public DirName replicate(Node node, Connection c) throws DoceException {
		// Delegates to the reloaded entry on a fresh Rentario connection, not on c; c is only
		// passed on to that entry.
		return ((DirName)Directory.getDirName(lid, Rentario.getConnection()).replicate(node, c)); 
	}

	@Override
	public String[] getURL() {
		String strUID = getUniversalID().toString();
		// The UID string is used twice, giving "portal/U/U" for UID text U.
		return new String[]{"portal/" + strUID + "/" + strUID};
	}

	@Override
	public int getCurrentAccess(DirName recipient) throws DoceException {
		return 0;
	}

	@Override
	public void save(Connection c) throws DoceException {
    	// Always throws, so a DirNameImp cannot be persisted through this method.
    	throw new DoceException("попытка сохранения объекта DirNameImpl");
	}

	@Override
	public Object getLoadedProperty(String name) {
		// Returns null until setLoadedProperty has been called at least once.
		if (loadedProperties == null) return null;
		return loadedProperties.get(name);
	}

	void setLoadedProperty(String name, Object o) {
		// The table is created on first use; Hashtable rejects a null name or value with
		// NullPointerException.
		if (loadedProperties == null) loadedProperties = new Hashtable<String, Object>();
		loadedProperties.put(name, o);
		
	}

}
