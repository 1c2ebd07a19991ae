/*
 * Places a contact inside an organization and, optionally, one of its departments. getTable
 * extends the contact select with aliased organization and department columns, and the ResultSet
 * constructor reads those aliases back into cached names and UIDs. moveTo keeps the parent and
 * home-department LIDs in step with those caches. What the current user may see of the department,
 * and the access level another directory entry gets, both depend on comparing organizations. The
 * placement is written to and read from an org_structure XML element.
 */
package org.rentario.dir;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.AbstractContent;
import org.rentario.base.DoceACL;
import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.DepartmentsTable;
import org.rentario.jdbc.tables.OrgsTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractOrgContact extends AbstractContact implements OrgStructure {

	private static final long serialVersionUID = 1L;
	/**
	 * These aliases are shared between getTable and the ResultSet constructor, so both must use
	 * the same strings.
	 */
	private static final String SELECT_ALIAS_ORG_UID = "parent_org_uid";
	private static final String SELECT_ALIAS_ORG_CLASS = "parent_org_class";
	private static final String SELECT_ALIAS_ORG_NAME = "parent_org_name";
	private static final String SELECT_ALIAS_ORG_HOLDING = "parent_org_holding";
	private static final String SELECT_ALIAS_PARENT_DEP_UID = "parent_dep_uid";
	private static final String SELECT_ALIAS_PARENT_DEP_CLASS = "parent_dep_class";
	private static final String SELECT_ALIAS_PARENT_DEP_NAME = "parent_dep_name";
	private String orgName = null;
	private DoceUID orgUid = null;
	private boolean orgIsHeadQuarter = false;
	private String depName = null;
	private DoceUID depUid = null;

	protected AbstractOrgContact(DoceClass cl) throws DoceException {
		super(cl);
	}

	/**
	 * The department joins are LEFT, so contacts without a department still return with null
	 * department columns. The organization joins on PARENT_LID are INNER, so contacts whose parent
	 * is not in the organizations table drop out. Non-null UIDs add equality filters on their
	 * bytes.
	 */
	protected static AbstractTable getTable(ContentTable cnt, SubjectsTable subj, DoceUID depUid, DoceUID orgUid) {
		AbstractTable select =
				AbstractContact.getTable(cnt, subj);
		ContentTable depCnt = new ContentTable();
		ContentTable orgCnt = new ContentTable();
		DepartmentsTable dept = new DepartmentsTable();
		OrgsTable orgTable = new OrgsTable();

		select
				.addToResult(DepartmentsTable.ITEMS.NAME, SELECT_ALIAS_PARENT_DEP_NAME, dept)
				.addToResult(OrgsTable.ITEMS.NAME, SELECT_ALIAS_ORG_NAME, orgTable)
				.addToResult(OrgsTable.ITEMS.HOLDING, SELECT_ALIAS_ORG_HOLDING, orgTable)
				.addToResult(ContentTable.ITEMS.CLASS_ID, SELECT_ALIAS_ORG_CLASS, orgCnt)
				.addToResult(ContentTable.ITEMS.UID, SELECT_ALIAS_ORG_UID, orgCnt)
				.addToResult(ContentTable.ITEMS.CLASS_ID, SELECT_ALIAS_PARENT_DEP_CLASS, depCnt)
				.addToResult(ContentTable.ITEMS.UID, SELECT_ALIAS_PARENT_DEP_UID, depCnt)
				.joinWith(cnt, dept, AbstractTable.JOINS.LEFT, ContentTable.ITEMS.DEPARTMENT_LID, DepartmentsTable.ITEMS.LID)
				.joinWith(cnt, depCnt, AbstractTable.JOINS.LEFT, ContentTable.ITEMS.DEPARTMENT_LID, ContentTable.ITEMS.LID)
				.joinWith(cnt, orgTable, AbstractTable.JOINS.INNER, ContentTable.ITEMS.PARENT_LID, OrgsTable.ITEMS.LID)
				.joinWith(cnt, orgCnt, AbstractTable.JOINS.INNER, ContentTable.ITEMS.PARENT_LID, ContentTable.ITEMS.LID);

		if (depUid != null) select.getWhere()
				.addEqual(depCnt, ContentTable.ITEMS.UID, depUid.getBytes());
		if (orgUid != null) select.getWhere()
				.addEqual(orgCnt, ContentTable.ITEMS.UID, orgUid.getBytes());

		return select;
	}

	protected AbstractOrgContact(ResultSet rs) throws SQLException, DoceException {
		super(rs);
		byte[] depUidBytes = rs.getBytes(SELECT_ALIAS_PARENT_DEP_UID);
		// Null department UID bytes mean the left join found no department.
		if (depUidBytes != null) {
			depName = rs.getString(SELECT_ALIAS_PARENT_DEP_NAME);
			depUid = new DoceUID(DoceClass.get(rs.getInt(SELECT_ALIAS_PARENT_DEP_CLASS)), depUidBytes);
		} else {
			depName = null;
			depUid = null;
		}
		orgUid = new DoceUID(DoceClass.get(rs.getInt(SELECT_ALIAS_ORG_CLASS)), rs.getBytes(SELECT_ALIAS_ORG_UID));
		orgName = rs.getString(SELECT_ALIAS_ORG_NAME);
		// A holding value above zero marks the organization as headquarters.
		orgIsHeadQuarter = rs.getInt(SELECT_ALIAS_ORG_HOLDING) > 0;
	}

	/**
	 * Changes only the organization; the cached department fields are left as they were.
	 */
	protected void moveTo(Org org) {
		super.setParentLid(org.getLID());
		orgName = org.getOrgName();
		orgIsHeadQuarter = org.isMyOrgIsHeadQuarter();
		orgUid = org.getUniversalID();
	}

	/**
	 * Sets the parent organization from the department too, so the organization and department
	 * always agree.
	 */
	protected void moveTo(Department dep) {
		super.setHomeDepartmentLid(dep.getLID());
		depName = dep.getName();
		depUid = dep.getUniversalID();
		super.setParentLid(dep.getOrgLID());
		orgName = dep.getOrgName();
		orgIsHeadQuarter = dep.isMyOrgIsHeadQuarter();
		orgUid = dep.getOrgUID();
	}

	@Override
	public boolean isMyOrgIsHeadQuarter() {
		return orgIsHeadQuarter;
	}

	@Override
	public void fire() throws DoceException {
		// Only marks the contact pending removal. The actual purge happens in removePendingFrom
		// once the date has passed.
		super.setPendingRemove(true);
	}

	@Override
	public boolean isFromMyOrg(OrgStructure usr) {
		return usr.getOrgUID().equals(getOrgUID());
	}

	@Override
	public DoceUID getOrgUID() {
		return orgUid;
	}

	@Override
	public String getOrgName() {
		return orgName;
	}

	protected int getOrgLID() {
		return super.getParentLid();
	}

	protected void setParentOrgLid(int lid) {
		super.setParentLid(lid);
	}

	int getParentDepLID() {
		return super.getHomeDepartmentLid();
	}

	public DoceUID getParentDepUID() {
		return depUid;
	}

	@Override
	public String getParentDepName() throws DoceException {
		// Restricted viewers, like contacts without a department, see the organization name
		// instead.
		if (depName != null)
			return this.isParentDepartmentRestricted() ? orgName : depName;
		else
			return orgName;
	}

	@Override
	public Org getOrganization(Connection c) throws DoceException {
		return Org.get(orgUid, c);
	}

	@Override
	public Department getParentDep(Connection c) throws DoceException {
		// A restricted viewer, or a contact with no parent department, gets null.
		return depUid == null || this.isParentDepartmentRestricted() ? null : Department.get(depUid, c);
	}

	/**
	 * A current user with LID 1 is never restricted. Other users are restricted when they are
	 * outside this contact's organization and either that organization is not headquarters or they
	 * lack the holding privilege. For example, a user from org B viewing a contact in headquarters
	 * org A, with the privilege, gets false, so nothing is restricted.
	 */
	protected boolean isParentDepartmentRestricted() throws DoceException {
		Employee me = Rentario.getCurrentUser();
		if (me.getLID() == 1) return false;
		return (!this.isFromMyOrg(me)) && ((!this.isMyOrgIsHeadQuarter()) || (!me.hasHoldingPrivelege()));
	}

	@Override
	protected void addElements(Element root, boolean full) throws DoceException {
		super.addElements(root, full);
		Element elt_stru = root.getOwnerDocument().createElement("org_structure");
		root.appendChild(elt_stru);
		// orgUid is always written; depUid and dep_name appear only when a department is set.
		elt_stru.setAttribute("orgUid", orgUid.toString());
		Element elt;
		elt_stru.appendChild(elt = root.getOwnerDocument().createElement("org_name"));
		elt.setTextContent(orgName);
		if (depUid != null) {
			elt_stru.setAttribute("depUid", depUid.toString());
			elt_stru.appendChild(elt = root.getOwnerDocument().createElement("dep_name"));
			elt.setTextContent(depName);
		}
	}

	protected static Hashtable<String, XmlEntryHandler> xml_entries_handler =
			new Hashtable<String, AbstractContent.XmlEntryHandler>();

	static {
		xml_entries_handler.putAll(AbstractContact.xml_entries_handler);
		xml_entries_handler.put("org_structure", new XmlEntryHandler() {
			@Override
			public void handle(Object object, Node node) throws DoceException {
				AbstractOrgContact me = (AbstractOrgContact) object;
				Element org_stru = (Element) node;
				// The UIDs and names from the XML are applied first. When the referenced
				// organization or department loads, moveTo then overwrites them with the loaded
				// values and LIDs.
				me.orgUid = new DoceUID(org_stru.getAttribute("orgUid"));
				NodeList nl = org_stru.getElementsByTagName("org_name");
				if (nl.getLength() > 0) me.orgName = nl.item(0).getTextContent();

				Org org = (Org) Directory.load(me.orgUid);
				if (org != null) me.moveTo(org);

				String v = org_stru.getAttribute("depUid");
				// DOM getAttribute returns an empty string for an absent attribute, so this branch
				// means no department.
				if (!v.isEmpty()) {
					me.depUid = new DoceUID(v);
					nl = org_stru.getElementsByTagName("dep_name");
					if (nl.getLength() > 0) me.depName = nl.item(0).getTextContent();

					Department dep = (Department) Directory.load(me.depUid);
					if (dep != null) me.moveTo(dep);
					else System.out.println("dep not found by " + v);
				} else System.out.println("depUid is empty");
			}
		});
	}

	@Override
	public int getHomeDepartmentLID() {
		return this.getParentDepLID();
	}

	@Override
	public int getCurrentAccess(DirName user) throws DoceException {
		// Strangers get 0, and for a stranger contact the BASE ACL plane decides. Another user
		// gets 10 when sharing this contact's organization or belonging to headquarters. Anything
		// else gets 0.
		if (user.isStranger()) return 0;
		if (isStranger()) return super.getAccessLevel(user, DoceACL.PLAINS.BASE);
		// a user's own card is the container of his favourites, which he fills himself
		if (user.getLID() == getLID()) return 100;
		if (user.getUniversalID().getClassID() == DoceClass.USER.getId()) {
			Employee emp;
			// A plain DirName is loaded as an Employee by its LID so that its organization can be
			// compared.
			if (user instanceof Employee)
				emp = (Employee) user;
			else
				emp = Employee.get(user.getLID());
			if (isFromMyOrg(emp)) return 10;
			if (emp.isMyOrgIsHeadQuarter()) return 10;
		}
		return 0;
	}

	@Override
	public String[] getURL() {
		// Returns a single portal path that repeats the UID string twice.
		String strUID = this.getUniversalID().toString();
		return new String[]{"portal/" + strUID + "/" + strUID};
	}
}
