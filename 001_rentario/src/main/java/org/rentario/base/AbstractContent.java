/*
 * Persists one content item: the fields mirror a content-table row, and each setter also records
 * its column in a pending ContentTable that update() inserts or updates. update() then writes the
 * optional XML data object and file attachment to their own tables, keyed by the item's local id,
 * and queues a full-text request for indexed classes. Data and attachment are loaded lazily by
 * local id and cached behind nullable Boolean flags. addElements writes the item as XML with hex
 * timestamps and base64 payloads, and the static handler map reads those elements back through the
 * same setters, so the next update() stores them.
 */
package org.rentario.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;

import org.apache.commons.codec.binary.Base64;
import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.DoceXMLdataObject;
import org.rentario.dir.DirName;
import org.rentario.dir.Directory;
import org.rentario.dir.Site;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.SQL;
import org.rentario.jdbc.SQLItem;
import org.rentario.jdbc.UnionSelect;
import org.rentario.jdbc.tables.AttachmentsTable;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.DataTable;
import org.rentario.jdbc.tables.FilesTable;
import org.rentario.jdbc.tables.MimetypesTable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractContent implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Builds a new item: lid stays 0, so isNew() is true and update() inserts. Field initializers
	 * such as table run before this body, so the setters can record values even though table is
	 * declared further down.
	 */
	protected AbstractContent(DoceClass cl) throws DoceException {
		setUniversalID(new DoceUID(cl));
		setCreated(new Date());
		int userLid;
		try {
			userLid = Rentario.getCurrentUser().getLocalID();
		}catch (Exception e) {
			userLid = 1;
		}
		setCreatorLid(userLid);
	}
	/**
	 * Reads columns by name, so the row must carry the content-table columns. Fields are assigned
	 * directly, bypassing the setters, so table holds nothing pending until a setter is called.
	 * getInt returns 0 for SQL NULL, so a missing LID is rejected.
	 */
	protected AbstractContent(ResultSet rs) throws SQLException, DoceException {
		lid = rs.getInt(ContentTable.ITEMS.LID.getName());
		if (lid==0) throw new DoceException("resultset is not full");
		int classId = rs.getInt(ContentTable.ITEMS.CLASS_ID.getName());
		created = rs.getTimestamp(ContentTable.ITEMS.CREATED.getName());
		creatorLid = rs.getInt(ContentTable.ITEMS.CREATOR_LID.getName());
		homeDepartmentLid = rs.getInt(ContentTable.ITEMS.DEPARTMENT_LID.getName());
		itemsCount = rs.getInt(ContentTable.ITEMS.ITEM_COUNT.getName());
		expandableItemsCount = rs.getInt(ContentTable.ITEMS.EXPITEM_COUNT.getName());
		modified = rs.getTimestamp(ContentTable.ITEMS.MODIFIED.getName());
		modifierLid = rs.getInt(ContentTable.ITEMS.MODIFIER_LID.getName());
		parentLid = rs.getInt(ContentTable.ITEMS.PARENT_LID.getName());
		// Stored as an integer; any value above zero reads as true.
		pendingRemove = rs.getInt(ContentTable.ITEMS.PENDING_REMOVE.getName())>0;
		size = rs.getInt(ContentTable.ITEMS.SIZE.getName());
		uiclass = rs.getInt(ContentTable.ITEMS.UICLASS_ID.getName());
		public_access = rs.getInt(ContentTable.ITEMS.PUBLIC.getName())>0;
		homeSite = rs.getInt(ContentTable.ITEMS.HOME_SITE.getName());
		uid = new DoceUID(DoceClass.get(classId), rs.getBytes(ContentTable.ITEMS.UID.getName()));
	}
	/**
	 * True when the content table reports no pending columns, no attachment change is staged, and
	 * any loaded data object is unmodified.
	 */
	public boolean hasNoUpdates(){
		boolean hasNoUpdates = table.hasNoUpdates() && attachTable==null;
		if (hasNoUpdates && dataObject!=null)
			hasNoUpdates = !dataObject.isModified();
		return hasNoUpdates;
	}
	/**
	 * Returns the local id, which is new after an insert.
	 */
	protected int update(boolean setModified) throws DoceException {
		// With nothing pending there is no statement, no modified stamp and no full-text request.
		if (hasNoUpdates()) return lid;
		if (setModified){
			setModified(new Date());
			setModifierLid(Rentario.getCurrentUser().getLocalID());
			// The home site is stamped only on the first insert.
			if (lid==0) setHomeSiteId(Rentario.getSiteId());
		}
		PreparedStatement st = null;
		try {
			if (lid==0){
				st = table.prepareInsert(Rentario.getConnection());
			}else{
				table.setWhere(Condition.createAnd()
						.addEqual(table, ContentTable.ITEMS.LID, lid));
				st = table.prepareUpdate(Rentario.getConnection());
			}
			st.executeUpdate();
			// A fresh ContentTable drops the values just written and the WHERE condition, so the
			// next update writes only columns set afterwards.
			table = new ContentTable();
			// The new id must be known before the data and attachment writes below, since they key
			// their rows by getLocalID().
			if (lid==0) lid = SQL.getProvider().getLastInsertedID(st.getConnection());
			if (lid==0) throw new DoceException("CONTENT WAS NOT INSERTED, LAST INSERTED ID IS NULL");
			if (dataObject!=null && dataObject.isModified()) updateData();
			if (attachTable!=null) updateAttachment();
		}catch (SQLException e) {
			e.printStackTrace();
			throw new DoceException("can't update content", e);
		}finally{
			try { if (st!=null) st.close(); } catch (SQLException e) {}
		}
		// Code 3 is passed for an item pending removal and 0 otherwise.
		if (DoceClass.get(uid.getClassID()).index()){
			if (pendingRemove)
				AdminRequest.createUpdateFullText(uid,3,null);
			else
				AdminRequest.createUpdateFullText(uid,0,null);
		}
		return lid;
	}

	protected int getLocalID(){
		return lid;
	}
	/**
	 * Takes only the local id of a stored item with the same UID, so the next update() updates
	 * that row instead of inserting a new one.
	 */
	protected void replace(AbstractContent other) throws DoceException{
		if (!uid.equals(other.uid)) throw new DoceException("different UIDs in replace content operation");
		lid = other.lid;
	}

	public boolean isNew(){
		if (lid==0)
			return true;
		else
			return false;
	}
	/**
	 * 0 means the item has no row yet.
	 */
	private int lid = 0;
	private DoceUID uid = null;
	private Timestamp created = null;
	private int creatorLid;
	private int homeDepartmentLid;
	private int itemsCount;
	private int expandableItemsCount;
	/**
	 * Starts at the epoch rather than null, so addElements and removePendingFrom can read it on a
	 * new item.
	 */
	private Timestamp modified = new Timestamp(0);
	private int modifierLid;
	private int parentLid;
	private boolean pendingRemove;
	private int size;
	private int homeSite;
	private int uiclass;
	private boolean public_access;

	public DoceUID getUniversalID(){ return uid; }
	/**
	 * The UID sets both the UID bytes and the class id columns.
	 */
	protected void setUniversalID(DoceUID uid){
		this.uid = uid;
		table.setValue(ContentTable.ITEMS.UID, uid.getBytes());
		table.setValue(ContentTable.ITEMS.CLASS_ID, uid.getClassID());
	}

	public Date getCreated(){ return created; }
	protected void setCreated(Date date){
		table.setValue(ContentTable.ITEMS.CREATED,created = new Timestamp(date.getTime())); }

	protected int getCreatorLid(){ return creatorLid; }
	protected void setCreatorLid(int lid){
		creatorLid = lid;
		// A zero id is written as SQL NULL, not 0; the other id setters below follow the same
		// rule.
		table.setValue(ContentTable.ITEMS.CREATOR_LID, lid==0?null:lid);
	}

	public int getHomeSiteId(){ return homeSite; }
	protected void setHomeSiteId(int id){
		homeSite = id;
		table.setValue(ContentTable.ITEMS.HOME_SITE, id==0?null:id);
	}

	protected int getHomeDepartmentLid(){ return homeDepartmentLid; }
	protected void setHomeDepartmentLid(int lid){
		homeDepartmentLid = lid;
		table.setValue(ContentTable.ITEMS.DEPARTMENT_LID, lid==0?null:lid);
	}

	public int getItemsCount(){ return itemsCount; }
	protected void setItemsCount(int itemsCount){
		table.setValue(ContentTable.ITEMS.ITEM_COUNT, this.itemsCount = itemsCount);
	}

	public int getExpandableItemsCount(){ return expandableItemsCount; }
	protected void setExpandableItemsCount(int itemsCount){
		table.setValue(ContentTable.ITEMS.EXPITEM_COUNT, this.expandableItemsCount = itemsCount);
	}

	public Date getModified(){ return modified; }
	protected void setModified(Date date){
		table.setValue(ContentTable.ITEMS.MODIFIED, modified = new Timestamp(date.getTime())); }

	protected int getModifierLid(){ return modifierLid; }
	protected void setModifierLid(int lid){
		modifierLid = lid;
		table.setValue(ContentTable.ITEMS.MODIFIER_LID, lid==0?null:lid);
	}

	public DirName getModifier() throws DoceException {
		return Directory.getDirName(modifierLid, Rentario.getConnection());
	}

	public DirName getCreator() throws DoceException {
		return Directory.getDirName(creatorLid, Rentario.getConnection());
	}

	public boolean isPendingRemove(){ return pendingRemove; }
	protected void setPendingRemove(boolean pendingRemove){
		// Written as 1 or 0, matching the greater-than-zero test in the result-set constructor.
		table.setValue(ContentTable.ITEMS.PENDING_REMOVE,(this.pendingRemove=pendingRemove)?1:0);
	}

	protected int getParentLid(){ return parentLid; }
	protected void setParentLid(int lid){
		parentLid = lid;
		table.setValue(ContentTable.ITEMS.PARENT_LID, lid==0?null:lid);
	}

	public int getSize(){ return size; }
	public void setSize(int size){
		table.setValue(ContentTable.ITEMS.SIZE, this.size = size);
	}

	public int getUiClassID(){ return uiclass; }
	protected void setUiClassID(int uiclass){
		table.setValue(ContentTable.ITEMS.UICLASS_ID, this.uiclass = uiclass);
	}

	protected boolean isPublicAccess(){ return public_access; }
	protected void setPublicAccess(boolean flag){
		// Written as 1 or 0, matching the greater-than-zero test in the result-set constructor.
		table.setValue(ContentTable.ITEMS.PUBLIC, (this.public_access = flag)?1:0);
	}

	/**
	 * Appends a content element with the UID and the timestamps as hex milliseconds, so 1000 ms
	 * becomes "3e8". With full set, it also adds the site UID, the UIDs of referenced items, and
	 * the data and file payloads.
	 */
	protected void addElements(Element root, boolean full) throws DoceException {
		Element elt = root.getOwnerDocument().createElement("content");
		elt.setAttribute("UID", uid.toString());
		elt.setAttribute("created", Long.toHexString(created.getTime()));
		elt.setAttribute("modified", Long.toHexString(modified.getTime()));
		if (pendingRemove) elt.setAttribute("removed", "1");
		root.appendChild(elt);
		if (full)
			try {
				elt.setAttribute("site", Site.find(homeSite).getUid().toString());
				ContentTable cntCreator = new ContentTable();
				ContentTable cntModifier = new ContentTable();
				ContentTable cntParent = new ContentTable();
				ContentTable cntDepartment = new ContentTable();
				// one row per referenced item: creator, modifier, parent, home department
				PreparedStatement st = new UnionSelect()
					.add(cntCreator.addToResult(
								ContentTable.ITEMS.CLASS_ID, cntCreator).addToResult(ContentTable.ITEMS.UID, cntCreator).addToResult(ContentTable.ITEMS.LID, cntCreator)
							.setWhere(Condition.createAnd()
								.addEqual(cntCreator, ContentTable.ITEMS.LID, creatorLid)))
					.add(cntModifier.addToResult(
								ContentTable.ITEMS.CLASS_ID, cntModifier).addToResult(ContentTable.ITEMS.UID, cntModifier).addToResult(ContentTable.ITEMS.LID, cntModifier)
							.setWhere(Condition.createAnd()
								.addEqual(cntModifier, ContentTable.ITEMS.LID, modifierLid)))
					.add(cntParent.addToResult(
								ContentTable.ITEMS.CLASS_ID, cntParent).addToResult(ContentTable.ITEMS.UID, cntParent).addToResult(ContentTable.ITEMS.LID, cntParent)
							.setWhere(Condition.createAnd()
								.addEqual(cntParent, ContentTable.ITEMS.LID, parentLid)))
					.add(cntDepartment.addToResult(
								ContentTable.ITEMS.CLASS_ID, cntDepartment).addToResult(ContentTable.ITEMS.UID, cntDepartment).addToResult(ContentTable.ITEMS.LID, cntDepartment)
							.setWhere(Condition.createAnd()
								.addEqual(cntDepartment, ContentTable.ITEMS.LID, homeDepartmentLid)))
					.prepareSelect();
				try{
					// A missing reference gives no row and equal ones share a row, so each row is
					// matched by its local id (column 3). Column 1 is the class id and column 2 the
					// UID bytes.
					ResultSet rs = st.executeQuery();
					byte[] bytes = (byte[])null;
					while (rs.next()) if ((bytes = rs.getBytes(2))!=null) {
						String ref = new DoceUID(DoceClass.get(rs.getInt(1)),bytes).toString();
						int lid = rs.getInt(3);
						// The tests are not exclusive, so when creatorLid equals modifierLid one
						// row sets both attributes.
						if (lid==creatorLid) elt.setAttribute("creator", ref);
						if (lid==modifierLid) elt.setAttribute("modifier", ref);
						if (lid==parentLid) elt.setAttribute("parent", ref);
						if (lid==homeDepartmentLid) elt.setAttribute("home", ref);
					}
					rs.close();
				}finally{
					st.close();
				}
				// The whole data object is read into memory byte by byte and embedded as one
				// base64 string.
				if (hasData("*"))
					try {
						elt = root.getOwnerDocument().createElement("data-object");
						root.appendChild(elt);
						// dataModified was filled by the load that hasData triggered.
						elt.setAttribute("modified", Long.toHexString(dataModified.getTime()));
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						InputStream in = getData("*").getInputStream();
						int i;
						while ((i=in.read())>=0){
							baos.write(i);
						}
						in.close();
						elt.setTextContent(Base64.encodeBase64String(baos.toByteArray()));
					}catch (Exception e) {
						throw new DoceException("", e);
					}
				if (hasAttachment()){
					elt = root.getOwnerDocument().createElement("file-object");
					elt.setAttribute("modified", Long.toHexString(fileModified.getTime()));
					elt.setAttribute("filename", fileName);
					// getFile gives null for a zero-size attachment, and then no payload is read.
					File tmpFile = getFile();
					if (tmpFile!=null)
					try {
						FileInputStream in = new FileInputStream(tmpFile);
						// The buffer is sized to the recorded attachment size and filled by one
						// channel read.
						ByteBuffer data = ByteBuffer.allocate(getFileSize());
						in.getChannel().read(data);
						in.close();
						elt.setTextContent(Base64.encodeBase64String(data.array()));
					} catch (Exception e) {
						throw new DoceException("", e);
					}finally{
						// The File returned by getFile is deleted once read, whether or not
						// reading failed.
						tmpFile.delete();
					}
				}
			} catch(SQLException e) {
				throw new DoceException("", e);
			}
	}
	/**
	 * Applies one XML element, chosen by its tag name, to a content object.
	 */
	protected static abstract class XmlEntryHandler{
		public abstract void handle(Object content, Node xmlNode) throws DoceException;
	}
	/**
	 * Maps the element names written by addElements to their readers; being protected and static,
	 * the map is shared by all subclasses.
	 */
	protected static Hashtable<String, XmlEntryHandler> xml_entries_handler = new Hashtable<String, XmlEntryHandler>();
	static{
		xml_entries_handler.put("content", new XmlEntryHandler() {
			@Override
			public void handle(Object object, Node node) throws DoceException {
				AbstractContent me = (AbstractContent) object;
				Element root = (Element)node;
				// Values go through the setters, so they become pending columns for the next
				// update(). Timestamps are parsed as base 16 to match addElements.
				me.setUniversalID(new DoceUID(root.getAttribute("UID")));
				me.setCreated(new Timestamp(Long.parseLong(root.getAttribute("created"), 16)));
				me.setModified(new Timestamp(Long.parseLong(root.getAttribute("modified"), 16)));
				me.setPendingRemove("1".equals(root.getAttribute("removed")));
				String v = root.getAttribute("site");
				// A missing attribute reads as an empty string under DOM and is skipped.
				// References are resolved to local ids in this database; an unknown UID gives 0,
				// which the setters write as NULL.
				if (v.length()>0) me.setHomeSiteId(calculateSiteLid(v));
				v = root.getAttribute("parent");
				if (v.length()>0) me.setParentLid(calculateLidByStringUID(v));
				v = root.getAttribute("creator");
				if (v.length()>0) me.setCreatorLid(calculateLidByStringUID(v));
				v = root.getAttribute("modifier");
				if (v.length()>0) me.setModifierLid(calculateLidByStringUID(v));
				v = root.getAttribute("home");
				if (v.length()>0) me.setHomeDepartmentLid(calculateLidByStringUID(v));
			}
		});
		xml_entries_handler.put("data-object", new XmlEntryHandler() {
			@Override
			public void handle(Object object, Node node) throws DoceException {
				AbstractContent me = (AbstractContent) object;
				Element root = (Element)node;
				// Marking the object modified makes hasNoUpdates false, so update() writes it
				// through updateData.
				me.dataModified = new Timestamp(Long.parseLong(root.getAttribute("modified"), 16));
				byte[] bytes = Base64.decodeBase64(root.getTextContent());
				me.dataObject = new DataObject();
				me.dataObject.setXMLContent(new ByteArrayInputStream(bytes),"*");
				me.dataObject.setModified(true);
				bytes=(byte[])null;
			}
		});
		xml_entries_handler.put("file-object", new XmlEntryHandler() {
			@Override
			public void handle(Object object, Node node) throws DoceException {
				AbstractContent me = (AbstractContent) object;
				Element root = (Element)node;
				byte[] bytes = Base64.decodeBase64(root.getTextContent());
				try {
					// The decoded bytes go to a temporary file for replaceFile, and that file is
					// deleted in the finally once replaceFile returns.
					File f = File.createTempFile("file", "tmp");
					try{
						FileOutputStream out = new FileOutputStream(f);
						FileChannel outChannel = out.getChannel();
						outChannel.write(ByteBuffer.wrap(bytes));
						outChannel.force(false);
						out.close();
						bytes=(byte[])null;
						me.replaceFile(root.getAttribute("filename"),f);
						// updateAttachment later overwrites this time with the current time when
						// the attachment is written.
						me.fileModified = new Timestamp(Long.parseLong(root.getAttribute("modified"), 16));
					} finally{
						f.delete();
					}
				} catch (Exception e) {
					throw new DoceException("", e);
				}
			}
		});
	}
	/**
	 * Returns 0 when no site has this UID.
	 */
	protected static int calculateSiteLid(String val) throws DoceException{
		int ret = 0;
		DoceUID uid = new DoceUID(val);
		Site site = Site.find(uid);
		if (site!=null) ret = site.getLocalID();
		return ret;
	}
	/**
	 * Finds the local id by class id and UID bytes, taking the first row, and returns 0 when no
	 * row matches.
	 */
	protected static int calculateLidByStringUID(String val) throws DoceException{
		int ret = 0;
		DoceUID uid = new DoceUID(val);
		try{
			ContentTable cnt = new ContentTable();
			PreparedStatement st = cnt
				.addToResult(ContentTable.ITEMS.LID, cnt)
				.setWhere(Condition.createAnd()
					.addEqual(cnt, ContentTable.ITEMS.CLASS_ID, uid.getClassID())
					.addEqual(cnt, ContentTable.ITEMS.UID, uid.getBytes()))
					.prepareSelect();
			try{
				ResultSet rs = st.executeQuery();
				if (rs.next()) ret = rs.getInt(1);
				rs.close();
			}finally{
				st.close();
			}
			return ret;
		} catch(SQLException e) {
			throw new DoceException("", e);
		}
	}

	@Override
	public boolean equals(Object o){
		if (o!=null && o instanceof AbstractContent)
			return getUniversalID().equals(((AbstractContent)o).getUniversalID());
		else return false;
	}

	/**
	 * Collects pending content-row values; update() replaces it after each successful write.
	 */
	private ContentTable table = new ContentTable();

	/**
	 * Used only for its static helpers. It returns no table names, since it is never queried as a
	 * table itself.
	 */
	private static class ClusteredTable extends AbstractTable{
		private static final long serialVersionUID = 1L;
		@Override
		protected String[] getTable() { return null; }
		// calls the table's prepareUpdate(Connection) through reflection
		static PreparedStatement prepareUpdate(AbstractTable t,Connection connection) throws DoceException{
			try {
				return (PreparedStatement)AbstractTable.class
					.getMethod("prepareUpdate",new Class<?>[]{Connection.class})
					.invoke(t,connection);
			} catch (Exception e) {
				throw new DoceException("",e);
			}
		}
		/**
		 * Needs a public no-argument constructor on the table's own class.
		 */
		static AbstractTable newInstance(AbstractTable t) throws DoceException{
			try {
				return (AbstractTable)t.getClass().getConstructor().newInstance();
			} catch (Exception e) {
				throw new DoceException("",e);
			}
		}
	}
	/**
	 * For the content table itself, the modified stamp and the current user are added to the
	 * caller's table, and its own WHERE is run as one update.
	 */
	private static void updateSelfTable(AbstractTable table) throws DoceException{
		table.setValue(ContentTable.ITEMS.MODIFIED, new Date())
			.setValue(ContentTable.ITEMS.MODIFIER_LID, Rentario.getCurrentUser().getLocalID());
		PreparedStatement st = ClusteredTable.prepareUpdate(table, Rentario.getConnection());
		try{
			st.executeUpdate();
		} catch (SQLException e) {
			throw new DoceException("can't update table", e);
		}finally{
			try { st.close(); } catch (SQLException e) {}
		}
	}
	/**
	 * For other tables, a fresh instance of the same table class selects lidItem under the
	 * caller's condition. Content rows whose LID is in that select get a new modified stamp, then
	 * the caller's table update runs. The content update goes first, so the subselect still
	 * matches the rows the condition chose even if the second update changes the columns it tests.
	 */
	protected static void updateClusteredTable(AbstractTable table, SQLItem lidItem) throws DoceException{
		if (table instanceof ContentTable){
			updateSelfTable(table);
			return;
		}
		Condition condition = table.getWhere();
		AbstractTable select = ClusteredTable.newInstance(table)
			.addToResult(lidItem,table)
			.setWhere(condition);

		Connection connection = Rentario.getConnection();
		ContentTable ucnt = new ContentTable();
		PreparedStatement uContent = ClusteredTable.prepareUpdate(
			ucnt.setValue(ContentTable.ITEMS.MODIFIED, new Date())
				.setValue(ContentTable.ITEMS.MODIFIER_LID, Rentario.getCurrentUser().getLocalID())
				.setWhere(Condition.createAnd()
					.addIn(ucnt, ContentTable.ITEMS.LID,select)),
				connection);
		PreparedStatement uClustered = ClusteredTable.prepareUpdate(table, connection);
		boolean autoCommit = false;
		try{
			autoCommit = connection.getAutoCommit();
			// Auto-commit is switched off only when it was on, so both updates are committed or
			// rolled back together. When the caller has auto-commit off, its transaction is left
			// for the caller to commit.
			if (autoCommit) connection.setAutoCommit(false);
			uContent.executeUpdate();
			uClustered.executeUpdate();
			if (autoCommit) connection.commit();
		} catch (SQLException e) {
			if (autoCommit) try { connection.rollback(); } catch (SQLException e1) {}
			throw new DoceException("can't update tables", e);
		}finally{
			if (autoCommit) try { connection.setAutoCommit(autoCommit); } catch (SQLException e) {}
			try{ uContent.close(); } catch (SQLException e) {}
			try{ uClustered.close(); } catch (SQLException e) {}
		}
	}

	/**
	 * The overrides redeclare the statement builders in this package, so the enclosing class can
	 * call them.
	 */
	private class ContentAttachTable extends AttachmentsTable{
		private static final long serialVersionUID = 1L;

		@Override protected PreparedStatement prepareUpdate() throws DoceException, SQLException { return super.prepareUpdate(); }
		@Override protected PreparedStatement prepareInsert() throws DoceException, SQLException { return super.prepareInsert(); }
		@Override protected PreparedStatement prepareDelete() throws SQLException, DoceException { return super.prepareDelete(); }
	}
	/**
	 * Non-null while an attachment change is staged by replaceFile or copyFile; updateAttachment
	 * clears it after a successful write.
	 */
	ContentAttachTable attachTable = null;
	DoceFile attachFile = null;
	/**
	 * null means not yet read from the database; true or false caches the result of
	 * _loadAttachment.
	 */
	private Boolean hasAttachment = null;
	private String fileName = null;
	private Timestamp fileModified = null;
	private byte[] fileHash = null;
	private int fileSize = 0;
	private String mimetype = null;
	protected boolean hasAttachment() throws DoceException {
		if (hasAttachment==null){ _loadAttachment(); }
		return hasAttachment;
	}
	/**
	 * Clearing the flag makes the next attachment getter query the database again.
	 */
	protected void fileMayBeChanged(){
		hasAttachment = null;
	}
	protected String getFileName() throws DoceException {
		return hasAttachment()?fileName:null;
	}
	protected String getFileMimetype() throws DoceException {
		return hasAttachment()?mimetype:null;
	}
	protected int getFileSize() throws DoceException {
		return hasAttachment()?fileSize:0;
	}
	/**
	 * Returns null when there is no attachment or it is empty. A staged file is served from
	 * attachFile before it is stored; otherwise the file is found by its hash.
	 */
	protected File getFile() throws DoceException {
		if (!hasAttachment()) return null;
		if (fileSize==0) return null;
		if (attachFile!=null) return attachFile.getFile();
		try {
			return new DoceFile(fileHash).getFile();
		} catch (SQLException e) {
			throw new DoceException("", e);
		}
	}
	public byte[] getHash() throws DoceException {
		if (!hasAttachment()) return null;
		return fileHash;
	}
	protected String getFileText() throws DoceException {
		if (!hasAttachment()) return null;
		if (fileSize==0) return null;
		// Text is offered only for a stored file, never for one that is still staged.
		if (attachFile!=null) return null;
		try {
			return new DoceFile(fileHash).getText();
		} catch (SQLException e) {
			throw new DoceException("", e);
		}
	}
	/**
	 * Stages a new attachment for the next update() and recycles any file staged before. A null
	 * file stages an empty attachment with no hash, size 0 and an octet-stream type.
	 */
	protected void replaceFile(String fileName, File f) throws DoceException{
		attachTable = new ContentAttachTable();
		attachTable.setValue(AttachmentsTable.ITEMS.FILE_NAME, this.fileName = fileName);
		if (attachFile!=null) attachFile.recycle();
		if (f==null){
			fileSize = 0;
			attachTable.setValue(AttachmentsTable.ITEMS.FILE_HASH, fileHash = null);
			mimetype = "application/octet-stream";
			attachFile = null;
		}
		else{
			attachFile = new DoceFile(f);
			fileSize = attachFile.getSize();
			attachTable.setValue(AttachmentsTable.ITEMS.FILE_HASH, fileHash = attachFile.getHash());
			mimetype = attachFile.getMimetype();
		}
	}
	/**
	 * Stages an attachment that points to the source's stored file by its hash; a source without
	 * an attachment stages an empty one, as replaceFile does for null.
	 */
	protected void copyFile(AbstractContent from) throws DoceException, SQLException{
		attachTable = new ContentAttachTable();
		attachTable.setValue(AttachmentsTable.ITEMS.FILE_NAME, this.fileName = from.getFileName());
		if (attachFile!=null) attachFile.recycle();
		if (!from.hasAttachment()){
			fileSize = 0;
			attachTable.setValue(AttachmentsTable.ITEMS.FILE_HASH, this.fileHash = null);
			mimetype = "application/octet-stream";
			attachFile = null;
		}
		else{
			attachFile = new DoceFile(from.fileHash);
			fileSize = attachFile.getSize();
			attachTable.setValue(AttachmentsTable.ITEMS.FILE_HASH, fileHash = attachFile.getHash());
			mimetype = attachFile.getMimetype();
		}
	}

	/**
	 * The cached hasAttachment flag chooses the statement: an existing row is versioned through
	 * Storage and then updated, otherwise a row is inserted with the item's storage id.
	 */
	private void updateAttachment() throws DoceException {
		attachTable.setValue(AttachmentsTable.ITEMS.MODIFIED, fileModified = new Timestamp(System.currentTimeMillis()));
		try{
			PreparedStatement st;
			if (hasAttachment()){
				Storage.createAttachmentVersion(getLocalID());
				attachTable.setWhere(Condition.createAnd()
					.addEqual(attachTable, AttachmentsTable.ITEMS.LID, getLocalID()));
				st = attachTable.prepareUpdate();
			}else{
				attachTable.setValue(AttachmentsTable.ITEMS.LID, getLocalID());
				attachTable.setValue(AttachmentsTable.ITEMS.STORAGE_ID, Rentario.getStorage(this));
				st = attachTable.prepareInsert();
			}
			try{
				// The file content is stored before its row is written, so the row's hash refers
				// to stored content.
				if (attachFile!=null) attachFile.store(this);
				st.executeUpdate();
				// Cleared only after the write succeeds, so a failed write leaves the change
				// staged.
				attachTable=null;
			} finally{
				st.close();
			}
		} catch(SQLException e) {
			throw new DoceException("", e);
		}
	}
	/**
	 * Joins the attachment to its file by hash, and the file to its mimetype by id. Both joins are
	 * inner, so an attachment row with no matching file or mimetype counts as no attachment.
	 */
	private void _loadAttachment() throws DoceException{
		AttachmentsTable at = new AttachmentsTable();
		FilesTable ft = new FilesTable();
		AbstractTable select = at
			.addToResult(AttachmentsTable.ITEMS.ANY, at)
			.addToResult(FilesTable.ITEMS.ANY, at)
			.addToResult(MimetypesTable.ITEMS.NAME, at)
			.joinWith(at,ft,AbstractTable.JOINS.INNER,
					AttachmentsTable.ITEMS.FILE_HASH, FilesTable.ITEMS.HASH)
			.joinWith(ft,new MimetypesTable(),AbstractTable.JOINS.INNER,
					FilesTable.ITEMS.MIMETYPE_ID, MimetypesTable.ITEMS.ID)
			.setWhere(Condition.createAnd()
					.addEqual(at, AttachmentsTable.ITEMS.LID, getLocalID()));
		try{
			PreparedStatement st = select.prepareSelect();
			try{
				ResultSet rs = st.executeQuery();
				// The flag records whether a row exists; the fields are filled only when it does.
				if (hasAttachment = rs.next()){
					fileName = rs.getString(AttachmentsTable.ITEMS.FILE_NAME.getName());
					fileHash = rs.getBytes(AttachmentsTable.ITEMS.FILE_HASH.getName());
					fileSize = rs.getInt(FilesTable.ITEMS.SIZE.getName());
					mimetype = rs.getString(MimetypesTable.ITEMS.NAME.getName());
					fileModified = rs.getTimestamp(AttachmentsTable.ITEMS.MODIFIED.getName());
				}
				rs.close();
			}finally{
				st.close();
			}
		} catch(SQLException e) {
			throw new DoceException("", e);
		}
	}
	/**
	 * As with attachments, the statement builders are redeclared so this class can call them.
	 */
	private class ContentDataTable extends DataTable{
		private static final long serialVersionUID = 1L;
		@Override protected PreparedStatement prepareUpdate() throws DoceException, SQLException { return super.prepareUpdate(); }
		@Override protected PreparedStatement prepareInsert() throws DoceException, SQLException { return super.prepareInsert(); }
		@Override protected PreparedStatement prepareDelete() throws SQLException, DoceException { return super.prepareDelete(); }
	}
	/**
	 * null means not yet read; true or false caches the result of _loadData.
	 */
	private Boolean hasData = null;
	private Timestamp dataModified = null;
	/**
	 * Redeclares setModified so this class can set and clear the modified flag.
	 */
	private static class DataObject extends DoceXMLdataObject{
		private static final long serialVersionUID = 1L;
		@Override
		protected void setModified(boolean v){ super.setModified(v); }
	}
	private DataObject dataObject = null;
	/**
	 * The root name matters only on the first call, which triggers the load.
	 */
	protected boolean hasData(String rootNodeName) throws DoceException{
		if (hasData==null){ _loadData(rootNodeName); }
		return hasData;
	}
	/**
	 * When nothing is stored, a blank document with the given root is created. It is not marked
	 * modified, so it is written only after changes mark it.
	 */
	protected DoceXMLdataObject getData(String rootNodeName) throws DoceException{
		if (dataObject==null){
			if (!hasData(rootNodeName)){
				dataObject = new DataObject();
				dataObject.setBlankXmlContent(rootNodeName);
			}
		}
		return dataObject;
	}
	private void updateData() throws DoceException{
		// The stored data is looked up first when it was not yet, keeping the pending object.
		if (hasData==null){ DataObject pending = dataObject; _loadData("*"); dataObject = pending; }
		// The document is streamed from the data object. hasData then picks between versioning and
		// updating the stored row, or inserting a new row with the item's storage id.
		ContentDataTable data = new ContentDataTable();
		data.setValue(DataTable.ITEMS.DATA, dataObject.getInputStream());
		data.setValue(DataTable.ITEMS.MODIFIED, dataModified = new Timestamp(System.currentTimeMillis()));
		try{
			PreparedStatement st;
			if (hasData){
				Storage.createDataVersion(getLocalID());
				data.setWhere(Condition.createAnd()
					.addEqual(data, DataTable.ITEMS.LID, getLocalID()));
				st = data.prepareUpdate();
			}else{
				data.setValue(DataTable.ITEMS.LID, getLocalID());
				data.setValue(DataTable.ITEMS.STORAGE_ID, Rentario.getStorage(this));
				st = data.prepareInsert();
			}
			try{
				st.executeUpdate();
				// Clearing the flag lets hasNoUpdates turn true again once the data is written.
				dataObject.setModified(false);
			} finally{
				st.close();
			}
		} catch(SQLException e) {
			throw new DoceException("", e);
		}
	}
	/**
	 * Reads the stored modified time and XML for this local id. On a hit it replaces dataObject
	 * with the parsed content; on a miss it only records that nothing is stored.
	 */
	private void _loadData(String rootNodeName) throws DoceException{
		try{
			DataTable dtt = new DataTable();
			PreparedStatement st = dtt
				.addToResult(DataTable.ITEMS.MODIFIED, dtt)
				.addToResult(DataTable.ITEMS.DATA, dtt)
				.setWhere(Condition.createAnd().addEqual(dtt, DataTable.ITEMS.LID, getLocalID()))
				.prepareSelect();
			try{
				ResultSet rs = st.executeQuery();
				if (rs.first()){
					dataModified = rs.getTimestamp(1);
					dataObject = new DataObject();
					dataObject.setXMLContent(rs.getBinaryStream(2), rootNodeName);
					hasData = true;
				}else{
					hasData = false;
				}
				rs.close();
			}finally{
				st.close();
			}
		} catch(SQLException e) {
			throw new DoceException("", e);
		}
	}
	/**
	 * Acts only on an item pending removal that was last modified before the cutoff. If it was
	 * modified at 10:00, a cutoff of 11:00 deletes it and a cutoff of 09:00 does nothing. The data
	 * and attachment rows go before the content row, and lid is reset to 0 so the item counts as
	 * new again.
	 */
	protected void removePendingFrom(Date date) throws DoceException {
		if (isPendingRemove() && getModified().before(date)){
			ContentDataTable data = new ContentDataTable();
			data.getWhere().addEqual(data, DataTable.ITEMS.LID, getLocalID());
			try{
				PreparedStatement st = data.prepareDelete();
				try{ st.executeUpdate(); }
				finally{ st.close(); }
			}catch(SQLException e) {
				throw new DoceException("", e);
			}
			ContentAttachTable att = new ContentAttachTable();
			att.getWhere().addEqual(att, AttachmentsTable.ITEMS.LID, getLocalID());
			try{
				PreparedStatement st = att.prepareDelete();
				try{ st.executeUpdate(); }
				finally{ st.close(); }
			}catch(SQLException e) {
				throw new DoceException("", e);
			}
			// The LID test is added to the pending table's existing WHERE condition.
			table.getWhere().addEqual(table, ContentTable.ITEMS.LID, getLocalID());
			try{
				PreparedStatement st = table.prepareDelete(Rentario.getConnection());
				try{ st.executeUpdate(); lid=0;}
				finally{ st.close(); }
			}catch(SQLException e) {
				throw new DoceException("", e);
			}
		}
	}
}
