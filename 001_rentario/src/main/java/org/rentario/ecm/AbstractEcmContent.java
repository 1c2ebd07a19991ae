/*
 * Abstract base for ECM content items that adds a subjects row (title, subject, URL link) to
 * ACL-enabled content. It also carries the names and UIDs of the creator and modifier, the home
 * department title and the current user's access level, all read from one joined select. getTable
 * builds that select, and the ResultSet constructor reads the aliased columns it produces, so the
 * two must change together. Setters stage values in a private SubjT row that update writes after
 * the base content row. XML import and export route the ecm-title, ecm-subject and ecm-link
 * elements through the same fields.
 */
package org.rentario.ecm;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.AbstractAclEnabledContent;
import org.rentario.base.AbstractContent;
import org.rentario.base.DoceContainer;
import org.rentario.base.DoceContent;
import org.rentario.base.DoceContentCategory;
import org.rentario.base.Rentario;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.SQL;
import org.rentario.jdbc.tables.AclTable;
import org.rentario.jdbc.tables.ContainerContentTable;
import org.rentario.jdbc.tables.ContentCategoriesTable;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.rentario.lifecycle.EcmSystem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

abstract class AbstractEcmContent extends AbstractAclEnabledContent implements DoceContent {

	private static final long serialVersionUID = -451609540899187138L;

	/**
	 * Column labels shared by getTable, which assigns them to joined columns, and the ResultSet
	 * constructor, which reads values by them.
	 */
	protected static final String DEPARTMENT_TITLE_ALIAS = "DEPARTMENT_TITLE";
	protected static final String CNT_MODIFIER_NAME_ALIAS = "CNT_MODIFIER_NAME";
	protected static final String CNT_MODIFIER_CLASS_ALIAS = "CNT_MODIFIER_CLASS";
	protected static final String CNT_MODIFIER_UID_ALIAS = "CNT_MODIFIER_UID";
	protected static final String CNT_CREATOR_NAME_ALIAS = "CNT_CREATOR_NAME";
	protected static final String CNT_CREATOR_CLASS_ALIAS = "CNT_CREATOR_CLASS";
	protected static final String CNT_CREATOR_UID_ALIAS = "CNT_CREATOR_UID";
	protected static final String CNT_ACCESS_LEVEL = "CNT_ACCESS_LEVEL";

	/**
	 * Access level of the current user on this item: 100 for content created in memory, otherwise
	 * the MAX of the user's ACL levels, or 0 when the user has no entry.
	 */
	protected int current_access_level = 0;

	/**
	 * Subjects row that remembers whether it exists yet: save inserts it the first time and
	 * updates it by LID afterwards.
	 */
	private static class SubjT extends SubjectsTable {
		private static final long serialVersionUID = 1L;
		private boolean isnew;
		SubjT(boolean f) {
			isnew = f;
		}
		/**
		 * Does nothing when no values are staged. isnew turns false only after a successful
		 * insert, and clearSQL is reached only when no SQLException was thrown.
		 */
		protected void save(int localID) throws DoceException {
			if (hasNoUpdates()) return;
			try {
				if (isnew) {
					setValue(ITEMS.LID, localID);
					PreparedStatement st = prepareInsert();
					try {
						st.executeUpdate();
					} finally {
						st.close();
					}
					this.isnew = false;
				} else {
					// Existing rows are updated by their LID, which is the content's local ID.
					setWhere(Condition.createAnd().addEqual(this, ITEMS.LID, Integer.valueOf(localID)));
					PreparedStatement st = prepareUpdate();
					try {
						st.executeUpdate();
					} finally {
						st.close();
					}
				}
			} catch (SQLException e) {
				// Wraps the SQLException in a DoceException with an empty message.
				throw new DoceException("", e);
			}
			this.clearSQL();
		}
		/**
		 * Redeclared in this package so removePendingFrom in the enclosing class can call it,
		 * since a protected method inherited from another package is not reachable there.
		 */
		@Override
		protected PreparedStatement prepareDelete()
		throws SQLException, DoceException {
			return super.prepareDelete();
		}
	}

	private SubjT subjects = null;

	private String title = null;
	private String subject = null;
	private String urlLink = null;
	private String home_dep = null;
	private String creator_name = null;
	private DoceUID creator_uid = null;
	private String modifier_name = null;
	private DoceUID modifier_uid = null;

	/**
	 * Expects a row shaped by getTable. JDBC getInt returns 0 for SQL NULL, so a subjects LID of 0
	 * marks the subjects row as not yet stored.
	 */
	protected AbstractEcmContent(ResultSet rs) throws SQLException, DoceException {
		super(rs);
		int slid = rs.getInt(SubjectsTable.ITEMS.LID.getName());
		this.subjects = new SubjT(slid == 0);
		this.title = rs.getString(SubjectsTable.ITEMS.TITLE.getName());
		this.subject = rs.getString(SubjectsTable.ITEMS.COMMENT.getName());
		this.urlLink = rs.getString(SubjectsTable.ITEMS.URL.getName());
		this.home_dep = rs.getString(DEPARTMENT_TITLE_ALIAS);
		this.creator_name = rs.getString(CNT_CREATOR_NAME_ALIAS);
		// Creator class and UID come from the left-joined creator content row, so they may be
		// absent for content with no creator.
		this.creator_uid = new DoceUID(
				DoceClass.get(rs.getInt(CNT_CREATOR_CLASS_ALIAS)),
				rs.getBytes(CNT_CREATOR_UID_ALIAS));
		this.modifier_name = rs.getString(CNT_MODIFIER_NAME_ALIAS);
		this.modifier_uid = new DoceUID(
				DoceClass.get(rs.getInt(CNT_MODIFIER_CLASS_ALIAS)),
				rs.getBytes(CNT_MODIFIER_UID_ALIAS));
		// Reads the aggregated MAX level; with no ACL entry of the user the value is NULL, read as
		// 0.
		this.current_access_level = rs.getInt(CNT_ACCESS_LEVEL);
	}

	/**
	 * Builds the select over content, its subject, department, creator, modifier and access level.
	 * @param select main select table
	 * @param selectSubjects extended select table
	 * @param creatorContent content table joined for the creator
	 * @param selectCreator subjects table joined for the creator
	 * @param modifierContent content table joined for the modifier
	 * @param selectModifier subjects table joined for the modifier
	 * @param asSuperuser load data without access restrictions
	 * @return the main select table
	 * @throws DoceException
	 */
	protected static AbstractTable getTable(
			ContentTable select, SubjectsTable selectSubjects,
			ContentTable creatorContent, SubjectsTable selectCreator,
			ContentTable modifierContent, SubjectsTable selectModifier,
			boolean asSuperuser)
			throws DoceException {
		// Adds every content column and every subjects column to the result.
		select.addToResult(ContentTable.ITEMS.ANY,null,select)
		.addToResult(SubjectsTable.ITEMS.ANY,null,selectSubjects);

		// Separate subjects instance for the department, left-joined so content without a
		// department stays, with a null department title.
		SubjectsTable depSubj = new SubjectsTable();
		select.addToResult(SubjectsTable.ITEMS.TITLE,DEPARTMENT_TITLE_ALIAS,depSubj)
		.joinWith(select, depSubj, AbstractTable.JOINS.LEFT, ContentTable.ITEMS.DEPARTMENT_LID, SubjectsTable.ITEMS.LID);

		// Inner join: only content that has a subjects row with the same LID is returned.
		select.addToResult(SubjectsTable.ITEMS.ANY, null, selectSubjects)
		.joinWith(select, selectSubjects, AbstractTable.JOINS.INNER, ContentTable.ITEMS.LID, SubjectsTable.ITEMS.LID);
		// Creator and modifier each get their own subjects and content instances so their aliased
		// columns do not collide. Left joins keep rows whose creator or modifier is missing.
		select.addToResult(SubjectsTable.ITEMS.TITLE, CNT_CREATOR_NAME_ALIAS, selectCreator)
		.joinWith(select, selectCreator, AbstractTable.JOINS.LEFT, ContentTable.ITEMS.CREATOR_LID, SubjectsTable.ITEMS.LID);
		select.addToResult(ContentTable.ITEMS.CLASS_ID, CNT_CREATOR_CLASS_ALIAS, creatorContent)
		.addToResult(ContentTable.ITEMS.UID, CNT_CREATOR_UID_ALIAS, creatorContent)
		.joinWith(select, creatorContent, AbstractTable.JOINS.LEFT, ContentTable.ITEMS.CREATOR_LID, ContentTable.ITEMS.LID);
		select.addToResult(SubjectsTable.ITEMS.TITLE, CNT_MODIFIER_NAME_ALIAS, selectModifier)
		.joinWith(select, selectModifier, AbstractTable.JOINS.LEFT, ContentTable.ITEMS.MODIFIER_LID, SubjectsTable.ITEMS.LID);
		select.addToResult(ContentTable.ITEMS.CLASS_ID, CNT_MODIFIER_CLASS_ALIAS, modifierContent)
		.addToResult(ContentTable.ITEMS.UID, CNT_MODIFIER_UID_ALIAS, modifierContent)
		.joinWith(select, modifierContent, AbstractTable.JOINS.LEFT, ContentTable.ITEMS.MODIFIER_LID, ContentTable.ITEMS.LID);

		// getFullAccess decides the level shown, and getAnyAccess decides visibility below.
		Employee usr = Rentario.getCurrentUser();
		AbstractTable levelTable = new AclTable();
		// Subselect of ACL rows (content LID, level) for the user's full-access IDs.
		levelTable.addToResult(AclTable.ITEMS.CNT_LID, levelTable).addToResult(AclTable.ITEMS.LEVEL, levelTable)
				.setWhere(Condition.createAnd().addInSet(levelTable, AclTable.ITEMS.USER_LID, usr.getFullAccess()));
		select.addToResult("MAX(?)", AclTable.ITEMS.LEVEL, CNT_ACCESS_LEVEL, levelTable);
		// joined as a subselect, so its filter stays out of the main WHERE and content without an
		// own entry of the user is kept
		select.joinWithSelect(select, levelTable, AbstractTable.JOINS.LEFT, ContentTable.ITEMS.LID, AclTable.ITEMS.CNT_LID);
		// Grouping by content LID collapses several ACL rows into one. For example, entries with
		// levels 10 and 50 yield 50.
		select.setGrouping(select, ContentTable.ITEMS.LID);
		// The background threads' system user (EcmSystem) reads every row, as a superuser does.
		if (!asSuperuser && !(usr instanceof EcmSystem)) {
			// readable through own ACL or task entries
			AbstractTable roSelfAclOrTasks = new AclTable();
			// Matches an ACL row referencing this content either directly (CNT_LID) or through
			// ADD_LID, for any of the user's IDs, with level at least 10.
			roSelfAclOrTasks.setWhere(Condition.createAnd().add(
					Condition.createOr()
					.addEqual(roSelfAclOrTasks, AclTable.ITEMS.CNT_LID, ContentTable.ITEMS.LID, select)
					.addEqual(roSelfAclOrTasks, AclTable.ITEMS.ADD_LID, ContentTable.ITEMS.LID, select)
					).addInSet(roSelfAclOrTasks, AclTable.ITEMS.USER_LID, usr.getAnyAccess())
					.addGreateOrEqual(roSelfAclOrTasks, AclTable.ITEMS.LEVEL, Integer.valueOf(10)));
			// readable as one of the user's containers or content placed in them
			AbstractTable roByDepartments = new ContainerContentTable();
			// Matches when the content itself is one of the user's IDs, or when it is placed in a
			// container whose LID is one of them.
			roByDepartments.setWhere(Condition.createOr()
					.addInSet(select, ContentTable.ITEMS.LID, usr.getAnyAccess())
					.add(Condition.createAnd().addInSet(roByDepartments, ContainerContentTable.ITEMS.CONTAINER_LID, usr.getAnyAccess())
							.addEqual(roByDepartments, ContainerContentTable.ITEMS.CONTENT_LID, ContentTable.ITEMS.LID, select)
					));

			// Matches content placed in a container on which the user holds an ACL entry of level
			// at least 10.
			AclTable acl = new AclTable();
			AbstractTable roByContainerAcl = new ContainerContentTable();
			roByContainerAcl.joinWith(roByContainerAcl, acl, AbstractTable.JOINS.INNER, ContainerContentTable.ITEMS.CONTAINER_LID, AclTable.ITEMS.CNT_LID)
							.setWhere(Condition.createAnd()
									.addEqual(roByContainerAcl, ContainerContentTable.ITEMS.CONTENT_LID, ContentTable.ITEMS.LID, select)
									.addInSet(acl, AclTable.ITEMS.USER_LID, usr.getAnyAccess())
									.addGreateOrEqual(acl, AclTable.ITEMS.LEVEL, Integer.valueOf(10))
							);
			// A fresh AclTable gives this subquery its own table instance. Here the container is
			// matched through ADD_LID instead of CNT_LID.
			acl = new AclTable();
			AbstractTable roByContainerTasks = new ContainerContentTable();
			roByContainerTasks.joinWith(roByContainerTasks, acl, AbstractTable.JOINS.INNER, ContainerContentTable.ITEMS.CONTAINER_LID, AclTable.ITEMS.ADD_LID)
				.setWhere(Condition.createAnd()
						.addEqual(roByContainerTasks, ContainerContentTable.ITEMS.CONTENT_LID, ContentTable.ITEMS.LID, select)
						.addInSet(acl, AclTable.ITEMS.USER_LID, usr.getAnyAccess())
						.addGreateOrEqual(acl, AclTable.ITEMS.LEVEL, Integer.valueOf(10)));

			// Keeps any filter the caller already set and adds the visibility rule: public greater
			// than 0, or any one of the four EXISTS subqueries matching.
			select.setWhere(Condition.createAnd().add(select.getWhere())
					.add(Condition.createOr()
						.addGreate(select, ContentTable.ITEMS.PUBLIC, Integer.valueOf(0))
						.addExists(roSelfAclOrTasks)
						.addExists(roByDepartments)
						.addExists(roByContainerAcl)
						.addExists(roByContainerTasks)
						));
		}
		return select;
	}

	/**
	 * Content created in memory starts with a subjects row to insert and full level 100.
	 */
	protected AbstractEcmContent(DoceClass cl)
	throws DoceException {
		super(cl);
		subjects = new SubjT(true);
		current_access_level = 100;
	}

	/**
	 * The content row is written before the subjects row, which save keys by getLocalID().
	 */
	@Override
	protected int update(boolean setModified)
	throws DoceException {
		int lid = super.update(setModified);
		subjects.save(getLocalID());
		return lid;
	}

	protected int getHomeContainerLID() {
		return super.getParentLid();
	}

	/**
	 * A parent LID of 0 means no home container, so null is returned without a lookup.
	 */
	public DoceContainer getHomeContainer()
	throws DoceException {
		int lid = super.getParentLid();
		DoceContainer container = null;
		if (lid!=0)	container = ECM.getContainer(lid);
		return container;
	}

	@Override
	public String getHomeDepartmentName() {
		return home_dep;
	}

	@Override
	public String getCreatorName() {
		return creator_name;
	}

	@Override
	public DoceUID getCreatorUID() {
		return creator_uid;
	}

	/**
	 * Loads the creator by LID on each call, unlike getCreatorName, which returns the value joined
	 * at load time.
	 */
	@Override
	public Employee getCreator()
			throws DoceException {
		return Employee.get(super.getCreatorLid());
	}

	@Override
	public String getModifierName() {
		return modifier_name;
	}

	@Override
	public DoceUID getModifierUID() {
		return modifier_uid;
	}

	/**
	 * The field and the staged column are set together; nothing reaches the database until update.
	 */
	public void setDisplayName(String title) throws DoceException {
		this.subjects.setValue(SubjectsTable.ITEMS.TITLE,this.title = title);
	}

	public void setSubject(String val) throws DoceException {
		this.subjects.setValue(SubjectsTable.ITEMS.COMMENT,this.subject = val);
	}

	public void setUrlLink(String url) throws DoceException {
		this.subjects.setValue(SubjectsTable.ITEMS.URL,this.urlLink = url);
	}

	@Override
	public String getDisplayName() throws DoceException {
		return title;
	}

	@Override
	public String getSubject() {
		return subject;
	}

	public String getUrlLink() {
		return urlLink;
	}

	/**
	 * A null category is stored as category ID 0.
	 */
	@Override
	public void setCategory(DoceContentCategory category,DoceContainer container) throws DoceException {
		try {
			PreparedStatement st = SQL.getProvider().prepareSetCategoryStatement(
					Rentario.getConnection(), container.getLID(), getLocalID(), category==null?0:category.getId());
			try {
				// Content filed anew (one row inserted, not a category changed) counts among the
				// container's items as ECM.putContent counts it, a folder among its expandable ones.
				if (st.executeUpdate() == 1) {
					SQL.getProvider().increaseContentItems(Rentario.getConnection(), container.getLID(), 1);
					if (this instanceof DoceContainer)
						SQL.getProvider().increaseExpandableItems(Rentario.getConnection(), container.getLID(), 1);
				}
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new DoceException("Ошибка записи категории",e);
		}
	}

	/**
	 * Returns null when the content is not in the container or its category ID matches no category
	 * row in the inner join.
	 */
	@Override
	public String getCategoryName(DoceContainer container) throws DoceException {
		String category = null;
		try {
			ContentCategoriesTable cntCat = new ContentCategoriesTable();
			ContainerContentTable cc = new ContainerContentTable();
			PreparedStatement st = cc.addToResult(ContentCategoriesTable.ITEMS.NAME, cntCat)
					.joinWith(cc, cntCat, AbstractTable.JOINS.INNER, ContainerContentTable.ITEMS.CATEGORY_ID, ContentCategoriesTable.ITEMS.ID)
					.setWhere(Condition.createAnd()
					.addEqual(cc, ContainerContentTable.ITEMS.CONTAINER_LID, Integer.valueOf(container.getLID()))
					.addEqual(cc, ContainerContentTable.ITEMS.CONTENT_LID, Integer.valueOf(getLocalID())))
					.prepareSelect();
			try {
				ResultSet rs = st.executeQuery();
				if (rs.first()) category=rs.getString(1);
				rs.close();
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new DoceException("Ошибка работы с базой",e);
		}
		return category;
	}

	/**
	 * Full-text search document ID and highlight text, kept only in memory and not included in the
	 * XML written here.
	 */
	private String ftDoc = null;
	private String ftHighlight = null;

	@Override
	public void setFThighlight(String text) {
		ftHighlight = text;
	}

	@Override
	public String getFThighlight() {
		return ftHighlight;
	}

	@Override
	public void setFTdoc(String docId) {
		ftDoc = docId;
	}

	@Override
	public String getFTdoc() {
		return ftDoc;
	}

	@Override
	public String[] getURL() {
		return EcmContentImpl.getURL(this);
	}

	/**
	 * The subjects row is deleted only for items pending removal that were last modified before
	 * the given date. The base removal runs in every case.
	 */
	@Override
	protected void removePendingFrom(Date date)
	throws DoceException {
		if (super.isPendingRemove()) {
			if (super.getModified().before(date)) {
				try {
					// A throwaway SubjT used only to build the DELETE, filtered by this item's
					// LID.
					SubjT t = new SubjT(false);
					t.getWhere().addEqual(t, SubjectsTable.ITEMS.LID, Integer.valueOf(getLocalID()));
					PreparedStatement st = t.prepareDelete();
					try {
						st.executeUpdate();
					} finally {
						st.close();
					}
				} catch (SQLException e) {
					throw new DoceException("",e);
				}
			}
		}
		super.removePendingFrom(date);
	}

	@Override
	protected String getFileOpenScript(String uri, int aclLevel)
			throws DoceException {
		return super.getFileOpenScript(uri, aclLevel);
	}

	@Override
	protected String getFileName() throws DoceException {
		return super.getFileName();
	}

	/**
	 * Derives the type from the class ID of the universal ID.
	 */
	@Override
	public DoceClass getContentType() {
		return DoceClass.get(getUniversalID().getClassID());
	}


	/**
	 * Starts from a copy of the parent's handlers and adds the three keys that addElements writes,
	 * so exported XML can be read back.
	 */
	protected static Hashtable<String,XmlEntryHandler> xml_entries_handler = new Hashtable<String, AbstractContent.XmlEntryHandler>();
	static {
		xml_entries_handler.putAll(AbstractAclEnabledContent.xml_entries_handler);

		xml_entries_handler.put("ecm-title",new XmlEntryHandler(){
			public void handle(Object object, Node node)
					throws DoceException {
				AbstractEcmContent me = (AbstractEcmContent)object;
				me.setDisplayName(node.getTextContent());
			}
		});

		xml_entries_handler.put("ecm-subject",new XmlEntryHandler() {
			public void handle(Object object, Node node)
					throws DoceException {
				AbstractEcmContent me = (AbstractEcmContent)object;
				me.setSubject(node.getTextContent());
			}
		});

		xml_entries_handler.put("ecm-link",new XmlEntryHandler() {
			public void handle(Object object, Node node)
					throws DoceException {
				AbstractEcmContent me = (AbstractEcmContent)object;
				me.setUrlLink(node.getTextContent());
			}
		});
	}

	/**
	 * The full flag does not change the output here; title, subject and link are always written.
	 */
	@Override
	protected void addElements(Element root, boolean full)
	throws DoceException {
		Document dom = root.getOwnerDocument();
		root.appendChild(dom.createElement("ecm-title")).setTextContent(title);
		root.appendChild(dom.createElement("ecm-subject")).setTextContent(subject);
		root.appendChild(dom.createElement("ecm-link")).setTextContent(urlLink);
	}

	/**
	 * Created lazily on the first set. Hashtable rejects null keys and values, so
	 * setLoadedProperty with a null name or object throws NullPointerException, while
	 * getLoadedProperty returns null both for an unset map and for an unknown name.
	 */
	Hashtable<String,Object> loadedProperties = null;
	@Override
	public Object getLoadedProperty(String name) {
		if (loadedProperties==null) return null;
		return loadedProperties.get(name);
	}
	void setLoadedProperty(String name, Object o) {
		if (loadedProperties==null) loadedProperties = new Hashtable<String, Object>();
		loadedProperties.put(name, o);
	}

}
