/*
 * Models a directory group whose members are kept as MEMBER-plane ACL entries with an access level
 * above zero, or wraps a Department as a pseudo-group whose members are its sub-departments and
 * working employees. Member IDs are split into a user cache and a sub-group cache, and
 * hasNextUser/nextUser walk the users depth-first through nested groups, holding transient
 * iterator state between calls. The display name is stored as an MD5 hash in a GroupSearchTable
 * row so that get(String) can find a group by name. Groups also round-trip through XML, and save
 * runs the update inside a commit or savepoint.
 */
package org.rentario.dir;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.AbstractContent;
import org.rentario.base.AclEntry;
import org.rentario.base.DoceACL;
import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.GroupSearchTable;
import org.rentario.jdbc.tables.OrgsTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Group extends AbstractContact implements DirName, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * IDs of non-group members, built lazily by getUserList; null means not built yet, and it is
	 * only refreshed when setMembers clears it.
	 */
	private Vector<DoceUID> userListCache = null;
	private Vector<DoceUID> groupListCache = null;
	/**
	 * Cached ui.hasNext() result; being transient it is false after deserialization, while ui is
	 * then null, so the iterators are rebuilt on the next walk.
	 */
	private transient boolean uiHasNext = false;
	private transient boolean giHasNext = false;
	/**
	 * Sub-group currently being drained by the user walk; its own iterator state carries the walk
	 * one level deeper.
	 */
	private transient Group iterated = null;
	private transient Iterator<DoceUID> ui = null;
	private transient Iterator<DoceUID> gi = null;
	/**
	 * MD5 of the last display name seen by setDisplayName, compared there to detect a real name
	 * change.
	 */
	byte[] hash = null;
	/**
	 * When set, this object is a department pseudo-group: member caches come from the department,
	 * XML output delegates to it, and update refuses to save.
	 */
	private Department dep = null;

	/**
	 * Pending GroupSearchTable row carrying the new name hash; created by setDisplayName on a
	 * change and written by update.
	 */
	private GroupSearchTable grNameHashStatement = null;
	protected static Hashtable<String,AbstractContent.XmlEntryHandler> xml_entries_handler = new Hashtable<String, XmlEntryHandler>();
	static {
		// Inherits every contact handler, then routes Contact_DisplayName through setDisplayName
		// so an imported name also refreshes the search hash.
		xml_entries_handler.putAll(AbstractContact.xml_entries_handler);
		xml_entries_handler.put("Contact_DisplayName", new AbstractContent.XmlEntryHandler() {

			@Override
			public void handle(Object object, Node n)
					throws DoceException {
				((Group)object).setDisplayName(n.getTextContent());
			}

		});
	}

	/**
	 * With a null name the UID string becomes the display name, which update treats as a temporary
	 * group and refuses to save.
	 */
	private Group(String name) throws DoceException {
		super(DoceClass.GROUP);
		if (name != null) {
			setDisplayName(name);
		} else setDisplayName(super.getUniversalID().toString());
	}

	private Group(ResultSet rs) throws SQLException, DoceException {
		super(rs);
	}


	/**
	 * For a department the list holds sub-department IDs; otherwise it holds the ACL members whose
	 * class is GROUP or DEPARTMENT.
	 */
	private Vector<DoceUID> getGroupList() throws DoceException {
		if (groupListCache==null) {
			groupListCache = new Vector<DoceUID>();
			if (dep!=null) {
				for (Department d : dep.getDepartments(Rentario.getConnection()))
					groupListCache.add(d.getUniversalID());
			} else {
				for (DirName e : getMembers())
					if (isSubGroup(e.getUniversalID())) groupListCache.add(e.getUniversalID());
			}
		}
		return groupListCache;
	}

	private static boolean isSubGroup(DoceUID id) {
		DoceClass k = DoceClass.get(id.getClassID());
		return k==DoceClass.GROUP || k==DoceClass.DEPARTMENT;
	}
	
	/**
	 * Mirror of getGroupList: department employees from getWorkingEmployees with argument 0, or
	 * ACL members that are not groups or departments.
	 */
	private Vector<DoceUID> getUserList() throws DoceException {
		if (userListCache==null) {
			userListCache = new Vector<DoceUID>();
			if (dep!=null) {
				for (Employee u : dep.getWorkingEmployees(Rentario.getConnection(), 0))
					userListCache.add(u.getUniversalID());
			} else {
				for (DirName e : getMembers()) {
					if (!isSubGroup(e.getUniversalID())) userListCache.add(e.getUniversalID());
				}
			}
		}
		return userListCache;
	}
	
	/**
	 * Uses the DEPARTMENT class and the department's own UID, so get(DoceUID) with a department ID
	 * rebuilds this same kind of wrapper.
	 */
	public Group(Department dep) throws DoceException {
		super(DoceClass.DEPARTMENT);
		super.setUniversalID(dep.getUniversalID());
		this.dep = dep;
	}
	
	/**
	 * Builds an unsaved, temporary group from IDs: GROUP and DEPARTMENT IDs go to the group cache,
	 * USER IDs to the user cache, and IDs of any other class are dropped. The iterators are primed
	 * so a user walk can start at once.
	 */
	public Group(Iterable<DoceUID> names) throws DoceException {
		this((String)null);
		for (DoceUID t : names)
			switch (DoceClass.get(t.getClassID())) {
			case GROUP: case DEPARTMENT:
				getGroupList().add(t); break;
			case USER:
				getUserList().add(t); break;
			}
		ui = getUserList().iterator();
		uiHasNext = ui.hasNext();
		gi = getGroupList().iterator();
		giHasNext = gi.hasNext();
	}

	/**
	 * Empty group used by fromNode, whose fields are then filled from XML.
	 */
	Group() throws DoceException {
		super(DoceClass.GROUP);
	}

	/**
	 * Hashes the name, selects content rows joined to GroupSearchTable rows with that hash, and
	 * builds the group from the first row. With no match it returns a new, unsaved group with this
	 * name, so the result is never null.
	 */
	public static Group get(String name, Connection c) throws DoceException{
		Group ret = null;
		byte[] hash = hash4Val(name);
		try {
			ContentTable gcnt = new ContentTable();
			GroupSearchTable gs = new GroupSearchTable();
			SubjectsTable gsubj = new SubjectsTable();
			OrgsTable gorg = new OrgsTable();
			PreparedStatement st = gcnt.addToResult(ContentTable.ITEMS.ANY, gcnt)
			.addToResult(SubjectsTable.ITEMS.ANY, gsubj)
			.addToResult(OrgsTable.ITEMS.ANY, gorg)
			.joinWith(gcnt, gs, AbstractTable.JOINS.RIGHT, ContentTable.ITEMS.LID, GroupSearchTable.ITEMS.LID)
			.joinWith(gcnt, gsubj, AbstractTable.JOINS.INNER, ContentTable.ITEMS.LID, SubjectsTable.ITEMS.LID)
			.joinWith(gcnt, gorg, AbstractTable.JOINS.LEFT, ContentTable.ITEMS.PARENT_LID, OrgsTable.ITEMS.LID)
			.setWhere(Condition.createAnd()
					.addEqual(gs,GroupSearchTable.ITEMS.HASH,hash))
			.prepareSelect();
			try {
				ResultSet rs = st.executeQuery();
				if (rs.next()) ret = new Group(rs);
				rs.close();
			} finally {st.close();}
		} catch (SQLException e) {
			// SQL failures are rethrown as DoceException with an empty message and the SQL error
			// as cause; the same pattern recurs below.
			throw new DoceException("", e);
		}
		if (ret==null) return new Group(name);
		else return ret;
	}

	
	/**
	 * Loads every content row of class GROUP that is not pending removal; department pseudo-groups
	 * are not included.
	 */
	protected static Vector<Group> list() throws DoceException {
		Vector<Group> ret = new Vector<Group>();
		ContentTable gcnt = new ContentTable();
		SubjectsTable gsubj = new SubjectsTable();
		OrgsTable gorg = new OrgsTable();
		PreparedStatement st = gcnt.addToResult(ContentTable.ITEMS.ANY, gcnt)
		.addToResult(SubjectsTable.ITEMS.ANY, gsubj)
		.addToResult(OrgsTable.ITEMS.ANY, gorg)
		.joinWith(gcnt, gsubj, AbstractTable.JOINS.INNER, ContentTable.ITEMS.LID, SubjectsTable.ITEMS.LID)
		.joinWith(gcnt, gorg, AbstractTable.JOINS.LEFT, ContentTable.ITEMS.PARENT_LID,
				OrgsTable.ITEMS.LID)
				.setWhere(Condition.createAnd()
						.addEqual(gcnt, ContentTable.ITEMS.PENDING_REMOVE, 0)
						.addEqual(gcnt, ContentTable.ITEMS.CLASS_ID, DoceClass.GROUP.getId()))
						.prepareSelect();
		try {
			try {
				ResultSet rs = st.executeQuery();
				while(rs.next())
					ret.add(new Group(rs));
				rs.close();
			} finally {st.close();}
		} catch (SQLException e) {
			throw new DoceException("", e);
		}
		return ret;
	}


	/**
	 * A DEPARTMENT ID yields a wrapper around the loaded department; any other ID is looked up by
	 * UID bytes and class ID, and null is returned when no row matches.
	 */
	public static Group get(DoceUID uid, Connection c) throws DoceException {
		Group ret = null;
		if (uid.getClassID()==DoceClass.DEPARTMENT.getId()) {
			ret = new Group((Department) Directory.load(uid));
		} else {
			ContentTable gcnt = new ContentTable();
			SubjectsTable gsubj = new SubjectsTable();
			OrgsTable gorg = new OrgsTable();
			PreparedStatement st = gcnt.addToResult(ContentTable.ITEMS.ANY, gcnt)
			.addToResult(SubjectsTable.ITEMS.ANY, gsubj)
			.addToResult(OrgsTable.ITEMS.ANY, gorg)
			.joinWith(gcnt, gsubj, AbstractTable.JOINS.INNER, ContentTable.ITEMS.LID, SubjectsTable.ITEMS.LID)
			.joinWith(gcnt, gorg, AbstractTable.JOINS.LEFT, ContentTable.ITEMS.PARENT_LID,
					OrgsTable.ITEMS.LID)
					.setWhere(Condition.createAnd()
							.addEqual(gcnt,ContentTable.ITEMS.UID,uid.getBytes())
							.addEqual(gcnt,ContentTable.ITEMS.CLASS_ID,uid.getClassID()))
							.prepareSelect();
			try {
				try {
					ResultSet rs = st.executeQuery();
					if (rs.first()) ret = new Group(rs);
					rs.close();
				} finally {st.close();}
			} catch (SQLException e) {
				throw new DoceException("", e);
			}
		}
		return ret;
	}


	public boolean hasNextUser(Connection c) throws DoceException {
		return hasNextUser(0,c);
	}

	/**
	 * The depth counter is incremented before the check, so the top call runs at level 1 and a
	 * call reaching level 8 returns false; users nested below seven levels are never reported.
	 * This method also advances gi and sets iterated, leaving nextUser positioned on the sub-group
	 * that still has users.
	 */
	private boolean hasNextUser(int deep, Connection c) throws DoceException {
		// limits the nesting depth of sub-groups
		deep++;
		if (deep>7) return false;
		if (ui==null) {
			ui = getUserList().iterator();
			uiHasNext = ui.hasNext();
		}
		if (gi==null) {
			gi = getGroupList().iterator();
			giHasNext = gi.hasNext();
		}
		// Direct users come first, then the sub-group already being drained, then remaining
		// sub-groups loaded one at a time; sub-groups that load as null are skipped.
		if (uiHasNext) return true;
		if (iterated!=null && iterated.hasNextUser(deep, c)) return true;
		while (giHasNext) {
			iterated = Group.get(gi.next(), c);
			giHasNext = gi.hasNext();
			if (iterated!=null && iterated.hasNextUser(deep, c)) return true;
		}
		return false;
	}

	/**
	 * Resolves the next user ID through Directory.getDirName; returns null once the walk is
	 * exhausted.
	 */
	public DirName nextUser(Connection c) throws DoceException {
		DoceUID userId = nextUser(0, c);
		if (userId!=null) return Directory.getDirName(userId, c);
		else return null;
	}
	
	public DoceUID nextUserId(Connection c) throws DoceException {
		return nextUser(0, c);
	}

	/**
	 * Same depth rule as hasNextUser. Direct users are returned first; after that the current
	 * sub-group is drained and further sub-groups are loaded until one yields a user. There is no
	 * de-duplication, so a user reachable through two sub-groups is returned once per path.
	 */
	private DoceUID nextUser(int deep, Connection c) throws DoceException {
		DoceUID usr = null;
		deep++;
		if (deep>7) return null;
		if (ui==null) {
			ui = getUserList().iterator();
			uiHasNext = ui.hasNext();
		}
		if (gi==null) {
			gi = getGroupList().iterator();
			giHasNext = gi.hasNext();
		}
		if (!uiHasNext) {
			if (iterated!=null) usr = iterated.nextUser(deep, c);
			while (usr==null) {
				iterated=null;
				if (giHasNext) {
					iterated = Group.get(gi.next(), c);
					giHasNext = gi.hasNext();
				}
				// Ends the walk with null once no further sub-group is loaded.
				if (iterated==null) return usr;
				usr = iterated.nextUser(deep, c);
			}
			return usr;
		} else {
			usr = ui.next();
			uiHasNext = ui.hasNext();
			return usr;
		}
	}

	/**
	 * Only a changed MD5 creates a new pending search row, so setting the same name again leaves
	 * update with nothing extra to write.
	 */
	@Override
	public void setDisplayName(String name) {
		super.setDisplayName(name);
		byte[] h = hash4Val(name);
		if (hash==null || !Arrays.equals(h, hash)) {
			grNameHashStatement = new GroupSearchTable();
			hash = h;
			grNameHashStatement.setValue(GroupSearchTable.ITEMS.HASH, h);
		}
	}

	@Override
	protected void removePendingFrom(Date date) throws DoceException {
		// Deletes this group's name-hash row only when it is pending removal and was last modified
		// before the cutoff; the inherited removal runs in every case.
		if (super.isPendingRemove() && super.getModified().before(date)) try {
			GroupSearchTable t = new GroupSearchTable();
			t.getWhere().addEqual(t, GroupSearchTable.ITEMS.LID, getLocalID());
			PreparedStatement st = t.prepareDelete(Rentario.getConnection());
			try {
				st.executeUpdate();
			} finally { st.close(); }
		} catch (SQLException e) {
			throw new DoceException("", e);
		}
		super.removePendingFrom(date);
	};

	/**
	 * Returns the 16-byte MD5 of the UTF-8 bytes; any exception, including a null argument, yields
	 * null.
	 */
	static byte[] hash4Val(String val) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");				
			md.reset();
			md.update(val.getBytes("UTF-8"));
			return md.digest();
		} catch(Exception e) {
			return null;
		}
	}

	@Override
	public Node toNode(Document dom) throws DoceException {
		// A department pseudo-group serializes as its department; toNode passes false to
		// addElements, while replicate(Document) passes true.
		if (dep!=null) return dep.toNode(dom);
		Element root = dom.createElement("VivGroup");
		addElements(root, false);
		return root;
	}

	@Override
	public Node replicate(Document dom) throws DoceException {
		if (dep!=null) return dep.replicate(dom);
		Element root = dom.createElement("VivGroup");
		addElements(root, true);
		return root;
	}

	@Override
	public Group replicate(Node node, Connection c) throws DoceException {
		// Returns null for any element other than VivGroup, then applies the handler registered
		// for each child element name onto this object.
		if (!"VivGroup".equals(node.getNodeName())) return null;
		{
			NodeList nl = node.getChildNodes();
			for (int i=0;i<nl.getLength();i++) {
				AbstractContent.XmlEntryHandler h = xml_entries_handler.get(nl.item(i).getNodeName());
				if (h!=null) h.handle(this, nl.item(i));
			}
		}
		// The stored copy wins unless it is strictly older than the incoming one; with equal
		// timestamps the local group is returned unchanged, otherwise it is replaced by this one.
		Group local = Group.get(this.getUniversalID(), c);
		if (local!=null) {
			if (!local.getModified().before(this.getModified())) return local;
			else replace(local);
		} 
		return this;
	}

	protected static Group fromNode(Node root, Connection c) throws DoceException {
		return new Group().replicate(root, c);
	}

	/**
	 * Groups and departments go to the group cache and anything else to the user cache. An ID
	 * already present is neither added again nor granted again.
	 */
	public void addToMembers(DirName obj) throws DoceException {
		if (obj==null) return;
		DoceUID oid = obj.getUniversalID();
		if (!isSubGroup(oid)) {
			if (!getUserList().contains(oid)) {
				getUserList().add(oid);
				setMember(obj);
			}
		} else {
			if (!getGroupList().contains(oid)) {
				getGroupList().add(oid);
				setMember(obj);
			}
		}
	}
	/**
	 * Membership is revoked by setting the MEMBER access level to 0 rather than deleting the
	 * entry; getMembers filters such entries out.
	 */
	public void removeFromMembers(DirName obj, Connection c) throws DoceException {
		if (obj==null) return;
		DoceUID oid = obj.getUniversalID();
		if (!isSubGroup(oid)) {
			if (getUserList().contains(oid)) {
				getUserList().remove(oid);
				super.setAccessLevel(obj, 0, DoceACL.PLAINS.MEMBER);
			}
		} else {
			if (getGroupList().contains(oid)) {
				getGroupList().remove(oid);
				super.setAccessLevel(obj, 0, DoceACL.PLAINS.MEMBER);
			}
		}
	}
	@Override
	public void save(Connection connection) throws DoceException {
		// Runs on Rentario.getConnection(). With auto-commit on, it is switched off and the whole
		// update is committed or rolled back; otherwise a savepoint lets only this work roll back
		// inside the caller's open transaction.
		if(this.hasNoUpdates()) return;
        Connection c = Rentario.getConnection();
        try {
            Savepoint savePoint = null;
            boolean autoCommit = c.getAutoCommit();
            if (autoCommit) c.setAutoCommit(false);
            else savePoint = c.setSavepoint();
            try {
                update(true);
                if (savePoint==null) c.commit();
            } catch (Exception ae) {
               if (savePoint==null) c.rollback();
               else c.rollback(savePoint);
               throw new DoceException("", ae);
            } finally {
            	// Restores auto-commit only when this method turned it off.
            	if (autoCommit) c.setAutoCommit(autoCommit);
            }
        } catch (SQLException e) {
            throw new DoceException("", e);
        }
	}

	@Override
	protected int update(boolean setModified) throws DoceException {
		// Department pseudo-groups and temporary groups, whose display name still equals their UID
		// string, cannot be saved.
		if (dep!=null) throw new DoceException("Не могу сохранить псевдогруппу подразделения");
		if (super.getUniversalID().toString().equals(super.getDisplayName()))
			throw new DoceException("Не могу сохранить временную группу");
		// Newness is read before super.update assigns a local ID; e.g. a new group has LID 0,
		// super.update returns 42, and the hash row is inserted with LID 42, whereas an existing
		// group's row is updated by LID.
		boolean isNew = (getLocalID()==0);
		int lid = super.update(setModified);
		if (grNameHashStatement!=null)
			try {
				PreparedStatement grSrchUpdate;
				if (isNew) {
					grNameHashStatement.setValue(GroupSearchTable.ITEMS.LID, lid);
					grSrchUpdate = grNameHashStatement.prepareInsert(Rentario.getConnection());
				} else {
					grNameHashStatement.setWhere(Condition.createAnd()
							.addEqual(grNameHashStatement, GroupSearchTable.ITEMS.LID, super.getLocalID()));
					grSrchUpdate = grNameHashStatement.prepareUpdate(Rentario.getConnection());
				}
				try {
					grSrchUpdate.executeUpdate();
				} finally { grSrchUpdate.close(); }
			} catch (SQLException e) {
				throw new DoceException("", e);
			}
		return lid;
	}

	/**
	 * Department pseudo-groups list sub-departments followed by working employees; other groups
	 * list their active ACL members.
	 */
	public Vector<DirName> getMembers(Connection c) throws DoceException {
		Vector<DirName> members = new Vector<DirName>();
		if (dep!=null) {
			members.addAll(dep.getDepartments(c));
			members.addAll(dep.getWorkingEmployees(c, 0));
		} else {
			members.addAll(getMembers());
		}
		return members;
	}
	/**
	 * Contacts become users and other DirNames become groups; elements of any other type are
	 * ignored. Current members missing from the new list get level 0, new ones are granted, then
	 * both caches are replaced and the iterators restart. A null list revokes every member.
	 */
	public <E> void setMembers(Vector<E> members) throws DoceException {
		Vector<Contact> users = new Vector<Contact>(); 
		Vector<DirName> groups = new Vector<DirName>(); 
		if (members!=null) for (E obj : members)
			if (obj instanceof Contact) users.add((Contact)obj);
			else if (obj instanceof DirName) groups.add((DirName)obj);
		Vector<DirName> currMembers = getMembers();
		for (DirName e : currMembers)
			if (members==null || !members.contains(e)) super.setAccessLevel(e, 0, DoceACL.PLAINS.MEMBER);
		for (Contact usr : users)
			if (!currMembers.contains(usr)) setMember(usr);
		for (DirName gr : groups)
			if (!currMembers.contains(gr)) setMember(gr);
		getUserList().clear();
		for (Contact cnt : users)
			getUserList().add(cnt.getUniversalID());
		getGroupList().clear();
		for (DirName g : groups)
			getGroupList().add(g.getUniversalID());
		ui = getUserList().iterator();
		uiHasNext = ui.hasNext();
		gi = getGroupList().iterator();
		giHasNext = gi.hasNext();
	}
	/**
	 * Default serialization; the transient walk state starts empty after reading and is rebuilt
	 * lazily.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}
	
	/**
	 * Each AclEntry is itself returned as the member DirName.
	 */
	public Vector<DirName> getMembers() throws DoceException {
		Vector<DirName> ret = new Vector<DirName>();
		for (AclEntry entry : super.getACL4(DoceACL.PLAINS.MEMBER))
			if (entry.getAccessLevel()>0) ret.add(entry);
		return ret;
	}
	/**
	 * The first entry equal to n decides: an entry at level 0 ends the search with false.
	 */
	public boolean isMember(DirName n) throws DoceException {
		for (AclEntry entry : super.getACL4(DoceACL.PLAINS.MEMBER))
			if (n.equals(entry))
				if (entry.getAccessLevel()>0) return true;
				else break;
		return false;
	}
	/**
	 * Grants level 1 unless an equal entry is already active.
	 */
	public void setMember(DirName n) throws DoceException {
		for (AclEntry entry : super.getACL4(DoceACL.PLAINS.MEMBER))
			if (n.equals(entry) && entry.getAccessLevel()>0) return;
		
		super.setAccessLevel(n, 1, DoceACL.PLAINS.MEMBER);
	}
	/**
	 * Zeroes the first matching entry directly; unlike removeFromMembers it leaves the ID caches
	 * unchanged.
	 */
	public void removeMember(DirName n) throws DoceException {
		for (AclEntry entry : super.getACL4(DoceACL.PLAINS.MEMBER))
			if (n.equals(entry)) {
				entry.setAccessLevel(0); break;
			}		
	}

	@Override
	public boolean hasHoldingPrivelege() {
		return false;
	}

	@Override
	public boolean hasCrossOrgPrivelege() {
		return false;
	}

	@Override
	public boolean isMyOrgIsHeadQuarter() {
		return false;
	}

	@Override
	public boolean isStranger() throws DoceException {
		return false;
	}

	/**
	 * Only marks the group pending removal; its search row is deleted later by removePendingFrom.
	 */
	@Override
	public void fire() throws DoceException {
		super.setPendingRemove(true);
	}

	@Override
	public boolean isFromMyOrg(OrgStructure usr) {
		return true;
	}

	@Override
	public void setPreferedCommNull(boolean f) throws DoceException {
		// nothing to do
	}

	@Override
	public boolean isPreferedCommNull() throws DoceException {
		return true;
	}

	@Override
	public int getHomeDepartmentLID() {
		return 0;
	}

	/**
	 * Strangers get 0; any other user gets at least 10, e.g. a base level of 3 becomes 10 while 25
	 * stays 25.
	 */
	@Override
	public int getCurrentAccess(DirName user) throws DoceException {
		if (user.isStranger()) return 0;
		int l = super.getAccessLevel(user, DoceACL.PLAINS.BASE);
		if (l>=10) return l;
		else return 10;
	}

	@Override
	public String[] getURL() {
		String strUID = getUniversalID().toString();
		// The UID string appears twice, as portal/UID/UID.
		return new String[]{"portal/"+strUID+"/"+strUID};
	}

	@Override
	public String getSubject() throws DoceException {
		// The group's comment serves as its subject.
		return super.getComment();
	}

}
