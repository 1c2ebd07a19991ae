/*
 * Adds a per-content access control list to AbstractContent. Entries are loaded lazily, edited in
 * memory, written back during update and carried in the XML form. A missing entry counts as level
 * 0. calculateAccess does not use the cached list: it builds one SQL query combining direct
 * grants, public visibility and grants reached through containers.
 */
package org.rentario.base;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.dir.DirName;
import org.rentario.dir.Employee;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.AclTable;
import org.rentario.jdbc.tables.ContainerContentTable;
import org.rentario.jdbc.tables.ContentTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractAclEnabledContent extends AbstractContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until getACL first loads it; afterwards the same list that setAccessLevel and
	 * setAccessByTask append to.
	 */
	private Vector<AclEntry> entries = null;

	protected AbstractAclEnabledContent(DoceClass cl) throws DoceException {
		super(cl);
	}
	protected AbstractAclEnabledContent(ResultSet rs) throws SQLException, DoceException {
		super(rs);
	}

	/**
	 * Loads only once per object, so in-memory edits are seen by every later reader until update
	 * persists them.
	 */
	private Vector<AclEntry> getACL() throws DoceException {
		if (entries == null) {
			try {
				entries = AclEntry.load(getLocalID());
			} catch (SQLException e) {
				throw new DoceException("can't read acl", e);
			}
		}
		return entries;
	}
	
	public Vector<AclEntry> getACL4(DoceACL.PLAINS plain) throws DoceException {
		Vector<AclEntry> v = new Vector<AclEntry>();
		for (AclEntry entry : getACL())
			if (entry.getPlain() == plain)
				v.add(entry);
		return v;
	}

	public Vector<AclEntry> getACL4(int level, DoceACL.PLAINS plain)
			throws DoceException {
		Vector<AclEntry> v = new Vector<AclEntry>();
		for (AclEntry entry : getACL())
			if (entry.getAccessLevel() == level && entry.getPlain() == plain)
				v.add(entry);
		return v;
	}

	/**
	 * Level of the first entry with this plain that equals n, or 0 when none matches.
	 */
	public int getAccessLevel(DirName n, DoceACL.PLAINS plain) throws DoceException {
		for (AclEntry entry : getACL()) {
			if (entry.getPlain() == plain && n.equals(entry))
				return entry.getAccessLevel();
		}
		return 0;
	}
	
	/**
	 * A matching entry is changed in place, otherwise a new one is appended; the getACL call in
	 * the loop ensures entries is loaded before the add.
	 */
	public void setAccessLevel(DirName n, int level, DoceACL.PLAINS plain)
			throws DoceException {
		for (AclEntry entry : getACL()) {
			if (entry.getPlain() == plain && n.equals(entry)) {
				entry.setAccessLevel(level);
				return;
			}
		}
		entries.add(new AclEntry(getLocalID(), n, level, plain.getId()));
	}
	
	/**
	 * Sets level 0 instead of dropping the entry, so update can persist the change; does nothing
	 * when no entry matches.
	 */
	public void removeAccess(DirName n, DoceACL.PLAINS plain) throws DoceException {
		for (AclEntry entry : getACL()) {
			if (entry.getPlain() == plain && n.equals(entry)) {
				entry.setAccessLevel(0);
				return;
			}
		}
	}

	/**
	 * Matches on universal ID alone, unlike setAccessLevel, and hands doc to a new entry.
	 */
	protected void setAccessByTask(DirName n, int level, DoceACL.PLAINS plain,
			DoceContent doc) throws DoceException {
		for (AclEntry entry : getACL()) {
			if (entry.getPlain() == plain && n.getUniversalID().equals(entry.getUniversalID())) {
				entry.setAccessLevel(level);
				return;
			}
		}
		entries.add(new AclEntry(getLocalID(), n, level, plain.getId(), doc));
	}

	@Override
	public boolean hasNoUpdates() {
		boolean hasNoUpdates = super.hasNoUpdates();
		if (hasNoUpdates && entries != null)
			for (AclEntry e : entries)
				if (!e.hasNoUpdates()) {
					hasNoUpdates = false;
					break;
				}
		return hasNoUpdates;
	}

	@Override
	protected int update(boolean setModified) throws DoceException {
		if (hasNoUpdates())
			return getLocalID();

		int u_id = super.update(setModified);

		try {
			if (entries != null)
				AclEntry.update(entries, u_id);
		} catch (SQLException e) {
			throw new DoceException("", e);
		}
		return u_id;
	}


	@Override
	protected void addElements(Element root, boolean full) throws DoceException {
		super.addElements(root, full);
		if (full) {
			Document doc = root.getOwnerDocument();
			Element elt;
			elt = doc.createElement("acl_entries");
			root.appendChild(elt);
			for (AclEntry entry : getACL())
				elt.appendChild(entry.toNode(doc));
		}
	}

	/**
	 * Starts from a copy of the parent handlers; each acl_entry child is merged through
	 * setAccessLevel, so an existing entry with the same name and plain only changes level.
	 */
	protected static Hashtable<String, XmlEntryHandler> xml_entries_handler = new Hashtable<String, XmlEntryHandler>();
	static {
		xml_entries_handler.putAll(AbstractContent.xml_entries_handler);
		xml_entries_handler.put("acl_entries", new XmlEntryHandler() {
			public void handle(Object object, Node node) throws DoceException {
				AbstractAclEnabledContent me = (AbstractAclEnabledContent) object;
				Element elt = (Element) node;
				NodeList nl_entries = elt.getChildNodes();
				for (int j = 0; j < nl_entries.getLength(); j++) {
					if ("acl_entry".equals(nl_entries.item(j).getNodeName())) {
						AclEntry entry = AclEntry.fromNode(me.getLocalID(),
								nl_entries.item(j));
						me.setAccessLevel(entry, entry.getAccessLevel(), entry.getPlain());
					}
				}
			}
		});
	}

	/**
	 * Without a configured digest realm the file opens with portal_open in a new window. With one,
	 * Office types use editDavDocument at level 100 or more and openDavDocument below, and
	 * OpenDocument types use openOODocument; e.g. application/msword at level 50 gives
	 * openDavDocument('uri');
	 */
	protected String getFileOpenScript(String uri, int aclLevel) throws DoceException {
		StringBuffer js = new StringBuffer();
		boolean useSharepoint = false;
		boolean useOpenOffice = false;
		String realm = Rentario.getSiteProfile().getString(
				DoceSiteProfile.DIGEST_REALM.name());
		if (realm != null && !"".equals(realm)) {
			String ct = getFileMimetype();
			if (ct != null) {
				if (ct.startsWith("application/vnd.openxmlformats-officedocument")
						|| ct.startsWith("application/vnd.ms-word")
						|| ct.startsWith("application/msword")
						|| ct.startsWith("application/vnd.ms-excel")
						|| ct.startsWith("application/vnd.ms-project")
						|| ct.startsWith("application/vnd.ms-powerpoint"))
					useSharepoint = true;
				else if (ct.startsWith("application/vnd.oasis.opendocument"))
					useOpenOffice = true;
			}
		}
		if (useSharepoint) {
			if(aclLevel >= 100)
				js.append("editDavDocument('");
			else
				js.append("openDavDocument('");
		}
		if (useOpenOffice)
			js.append("openOODocument('");
		if (js.length() == 0)
			js.append("portal_open('");
		js.append(uri);
		if (useSharepoint || useOpenOffice)
			js.append("');");
		else
			js.append("','_blank');");
		return js.toString();
	}

	/**
	 * Calculate user access to document
	 * @param usr user to test (Employee or other directory name)
	 * @return calculated user access level on this document, 0 if the document is not accessible
	 * @throws DoceException
	 */
	protected int calculateAccess(DirName usr) throws DoceException {
		// Employees supply two ID lists, fa for the maximum level and aa for visibility checks;
		// other names use their own LID for both.
		Integer[] fa;
		Integer[] aa;
		if(usr instanceof Employee) {
			fa = ((Employee)usr).getFullAccess();
			aa = ((Employee)usr).getAnyAccess();
		} else {
			fa = aa = new Integer[] {usr.getLID()};
		}
		
		AclTable aclFilter = new AclTable();
		aclFilter.setWhere(
				 Condition.createAnd().addInSet(
						 aclFilter, AclTable.ITEMS.USER_LID, fa));
		ContentTable cntt = new ContentTable();
		// This content row left-joined to ACL rows of the fa IDs and grouped, with the highest
		// level as column 2.
		AbstractTable levelTable = 
				cntt.addToResult(ContentTable.ITEMS.LID, cntt).
						addToResult("MAX(?)", AclTable.ITEMS.LEVEL, "level", aclFilter).
						joinWith(cntt, aclFilter, AbstractTable.JOINS.LEFT, 
								ContentTable.ITEMS.LID,	AclTable.ITEMS.CNT_LID).
						setWhere(Condition.createAnd().
								addEqual(cntt, ContentTable.ITEMS.LID, Integer.valueOf(getLocalID()))).
								setGrouping(aclFilter, AclTable.ITEMS.CNT_LID);
		
		// A direct grant of at least 10 to an aa ID, on either the content or the add LID.
		AclTable roSelect = new AclTable();
		roSelect.addToResult(AclTable.ITEMS.LEVEL, roSelect).
				setWhere(Condition.createAnd().
						add(Condition.createOr().
								addEqual(roSelect, AclTable.ITEMS.CNT_LID, Integer.valueOf(getLocalID())).
								addEqual(roSelect, AclTable.ITEMS.ADD_LID, Integer.valueOf(getLocalID()))).
						addInSet(roSelect, AclTable.ITEMS.USER_LID,	aa).
						addGreateOrEqual(roSelect, AclTable.ITEMS.LEVEL, 
									Integer.valueOf(10)));
		
		// Gives level 10 when the content is in a container whose LID is in aa.
		AbstractTable roByDepartments = new ContainerContentTable();
		roByDepartments.addToResult(Integer.valueOf(10), "level").
				setWhere(Condition.createAnd().
						addInSet(roByDepartments, ContainerContentTable.ITEMS.CONTAINER_LID, aa).
						addEqual(roByDepartments, ContainerContentTable.ITEMS.CONTENT_LID, Integer.valueOf(getLocalID())));
		
		// Grants of at least 10 to aa IDs on a container holding this content; the next query does
		// the same via the ADD_LID column.
		AclTable aclt = new AclTable();
		AbstractTable roByContainer = new ContainerContentTable();
		roByContainer.addToResult(AclTable.ITEMS.LEVEL, aclt).
				joinWith(roByContainer, aclt, AbstractTable.JOINS.INNER, 
                        ContainerContentTable.ITEMS.CONTAINER_LID, AclTable.ITEMS.CNT_LID).
                        setWhere(Condition.createAnd().
						addEqual(roByContainer, ContainerContentTable.ITEMS.CONTENT_LID, Integer.valueOf(getLocalID())).
						addInSet(aclt, AclTable.ITEMS.USER_LID, aa).
						addGreateOrEqual(aclt, AclTable.ITEMS.LEVEL, Integer.valueOf(10)));
		
		aclt = new AclTable();
		AbstractTable roByContainerTasks = new ContainerContentTable();
		roByContainerTasks.addToResult(AclTable.ITEMS.LEVEL, aclt).
				joinWith(roByContainerTasks, aclt, AbstractTable.JOINS.INNER, 
						ContainerContentTable.ITEMS.CONTAINER_LID, AclTable.ITEMS.ADD_LID).
						setWhere(Condition.createAnd().
						addEqual(roByContainerTasks, ContainerContentTable.ITEMS.CONTENT_LID, Integer.valueOf(getLocalID())).
						addInSet(aclt, AclTable.ITEMS.USER_LID, aa).
						addGreateOrEqual(aclt, AclTable.ITEMS.LEVEL, Integer.valueOf(10)));
		
		// The row remains only if the content is public or any of the four subqueries finds a row;
		// otherwise the level stays 0.
		levelTable.setWhere(levelTable.getWhere().add(Condition.createOr().
				addGreate(cntt, ContentTable.ITEMS.PUBLIC, Integer.valueOf(0)).
				addExists(roSelect).
				addExists(roByDepartments).
				addExists(roByContainer).
				addExists(roByContainerTasks)
				));
		
		int level = 0;
		PreparedStatement st = levelTable.prepareSelect();
		try {
			try {
				ResultSet rs = st.executeQuery();
				// MAX over no ACL rows is SQL NULL, read by getInt as 0, so a public document
				// without an entry for the user still yields 10.
				if (rs.next()) {
					level = rs.getInt(2);
					// a visible document gives at least level 10
					if(level < 10) level = 10;
				}
				rs.close();
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new DoceException("", e);
		}
		return level;
	}
	
	@Override
	protected void removePendingFrom(Date date) throws DoceException {
		try {
			if(super.isPendingRemove() && getModified().before(date))
				AclEntry.delete(getLocalID(), null);
			else 
				AclEntry.delete(getLocalID(), date);
		} catch (SQLException e) {
			throw new DoceException("", e);
		}
		super.removePendingFrom(date);
	}

}
