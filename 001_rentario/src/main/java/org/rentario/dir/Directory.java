/*
 * Resolves directory entries (employees, addressees, groups, departments and organizations) by
 * UID, login, local ID or XML node. Resolved entries go into a per-thread Hashtable keyed by the
 * UID string. load(DoceUID) dispatches on the class ID to the type-specific loader, and load(Node)
 * first parses the XML element without a connection, then uses the cache or load(DoceUID). The
 * getDirName and department methods build ContentTable selects and map the rows to objects.
 * Because the cache is thread-local, clear() and refresh() affect only the calling thread.
 */
package org.rentario.dir;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.NoAccessException;
import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.DepartmentsTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Каталог контактов: сотрудники, адресаты, группы, подразделения и организации
 * с кэшем имён на поток
 */
public class Directory {
	/**
	 * Each thread gets its own Hashtable, so an entry cached in one thread is invisible to others
	 * and stays until clear() runs on that same thread.
	 */
	private static TLContacts nameCache = new TLContacts();

	private static class TLContacts extends ThreadLocal<Hashtable<String, DirName>> {
		@Override
		protected Hashtable<String, DirName> initialValue() {
			return new Hashtable<>();
		}
	}

	/**
	 * On a cache miss the class ID picks the loader, and each branch takes its connection from
	 * Rentario.getConnection(). Only Contact results are cached, so other types are fetched again
	 * on every call. A NoAccessException gives null and caches nothing. On a hit, an entry that is
	 * not a Contact also gives null.
	 */
	public static DirName load(DoceUID uid) throws DoceException {
		String id = uid.toString();
		if (!nameCache.get().containsKey(id))
			try {
				DirName r;
				switch (DoceClass.get(uid.getClassID())) {
				case GROUP:
					r = Group.get(new DoceUID(id), Rentario.getConnection());
					break;
				case ADDRESSEE:
					r = Addressee.load(new DoceUID(id), Rentario.getConnection());
					break;
				case USER:
					// Unlike getUserByLogin, which passes a login string with 1, this passes the
					// UID string with 0.
					r = Employee.find(id, 0, Rentario.getConnection(), Rentario.getCurrentUser());
					break;
				case DEPARTMENT:
					r = Department.get(new DoceUID(id), Rentario.getConnection());
					break;
				case ORGANIZATION:
					r = Org.get(new DoceUID(id), Rentario.getConnection());
					break;
				default:
					throw new DoceException("UNID неизвестного контакта " + id);
				}
				if (r instanceof Contact)
					nameCache.get().put(id, r);
				return r;
			} catch (NoAccessException e) {
				return null;
			}
		else {
			Object o = nameCache.get().get(uid.toString());
			if (o instanceof Contact)
				return (Contact) o;
			else
				return null;
		}
	}

	/**
	 * The element name picks the branch. For VivContact, a missing notemp attribute means an
	 * employee, and "Addressee" and "Organization" select those types. The employee is first
	 * parsed with a null connection only to learn its UID; the connection-backed parse runs and is
	 * cached only on a cache miss.
	 */
	public static DirName load(Node node, Connection c, Employee me) throws DoceException, SQLException {
		DirName r = null;
		if ("VivContact".equals(node.getNodeName())) {
			Node a = null;
			if (node.hasAttributes())
				a = node.getAttributes().getNamedItem("notemp");
			if (a == null) {
				r = Employee.fromNode(node, null);
				DoceUID unid = ((Employee) r).getUniversalID();
				if (nameCache.get().containsKey(unid.toString()))
					r = nameCache.get().get(unid.toString());
				else {
					r = Employee.fromNode(node, c);
					nameCache.get().put(unid.toString(), r);
				}
			} else if (a.getNodeValue().equals("Addressee")) {
				r = Addressee.load(node);
				DoceUID unid = ((Addressee) r).getUniversalID();
				if (nameCache.get().containsKey(unid.toString()))
					r = nameCache.get().get(unid.toString());
				else {
					r = Addressee.load(node);
					nameCache.get().put(unid.toString(), r);
				}
			} else if (a.getNodeValue().equals("Organization"))
				r = Org.fromNode(node, c, me);
			else if (a.getNodeValue().equals("Person")) ;
			// If the UID lookup fails with NoAccessException or returns null, the object parsed
			// from the node is kept.
			if (r != null)
				if (nameCache.get().containsKey(r.getUniversalID()))
					r = nameCache.get().get(r.getUniversalID());
				else {
					DirName rr;
					try{
						 rr = load(r.getUniversalID());
					}catch (NoAccessException nae){
						rr = null;
					}
					if (rr != null)
						r = rr;
				}
		} else if ("VivGroup".equals(node.getNodeName())) {
			r = Group.fromNode(node, null);
			if (r != null)
				if (nameCache.get().containsKey(r.getUniversalID()))
					r = nameCache.get().get(r.getUniversalID());
				else if (r.getUniversalID().getClassID() == DoceClass.GROUP.getId()) {
					Group rr;
					try {
						rr = (Group) load(r.getUniversalID());
					} catch (NoAccessException nae) {
						rr = null;
					}
					if (rr == null) rr = Group.fromNode(node, c);
					nameCache.get().put(r.getUniversalID().toString(), rr);
					r = rr;
				}
		} else if ("VivDepartment".equals(node.getNodeName())) {
			r = Department.fromNode(node, null);
			if (r != null)
				if (nameCache.get().containsKey(r.getUniversalID()))
					r = nameCache.get().get(r.getUniversalID());
				else if (r.getUniversalID().getClassID() == DoceClass.DEPARTMENT.getId()) {
					Department rr;
					try{
						rr = (Department) load(r.getUniversalID());
					}catch (NoAccessException nae){
						rr = null;
					}
					if (rr!=null)
						r = rr;
				}
		}
		// Reached for an unknown element name, a notemp of "Person" or any other unrecognized
		// notemp value, since each of these leaves r null.
		if (r == null) throw new DoceException("XML фрагмент не соответвует записи каталога");
		return r;
	}

	/**
	 * On a miss, the employee is looked up by login. If its UID is already cached, the cached
	 * instance is returned instead of the new one, so the thread keeps one object per UID. An
	 * unknown login gives null, and so does NoAccessException.
	 */
	public static Employee getUserByLogin(String login, Connection c, Employee me) throws DoceException {
		if (!nameCache.get().containsKey(login))
			try {
				Employee r = Employee.find(login, 1, c, me);
				if (r == null) return null;
				DoceUID uuid = r.getUniversalID();
				if (nameCache.get().containsKey(uuid.toString()))
					r = (Employee) nameCache.get().get(uuid.toString());
				else
					nameCache.get().put(uuid.toString(), r);
				return r;
			} catch (NoAccessException e) {
				return null;
			}
		else {
			Object o = nameCache.get().get(login);
			if (o instanceof Contact)
				return (Employee) o;
			else
				return null;
		}
	}

	/**
	 * Selects every content column for rows whose LID equals lid. If several rows match, the first
	 * is returned; with none, the result is null.
	 */
	public static DirName getDirName(int lid, Connection connection) throws DoceException {

		ContentTable cnt;
		AbstractTable select = (cnt = new ContentTable())
				.addToResult(ContentTable.ITEMS.ANY, cnt)
				.setWhere(Condition.createAnd()
						.addEqual(cnt, ContentTable.ITEMS.LID, lid));
		Vector<DirName> v = DirNameImp.load(select, ContentTable.ITEMS.LID);
        if(v.size()>0) return v.firstElement();
		return null;
	}

	/**
	 * The row must match both the class ID and the raw UID bytes, so the same bytes under another
	 * class do not match.
	 */
	public static DirName getDirName(DoceUID uid, Connection jdbcConnection) throws DoceException {
		ContentTable cnt;
		AbstractTable select = (cnt = new ContentTable())
				.addToResult(ContentTable.ITEMS.ANY, cnt)
				.setWhere(Condition.createAnd()
						.addEqual(cnt, ContentTable.ITEMS.CLASS_ID, uid.getClassID())
						.addEqual(cnt, ContentTable.ITEMS.UID, uid.getBytes()));
		Vector<DirName> v = DirNameImp.load(select, ContentTable.ITEMS.LID);
		if(v.size()>0) return v.firstElement();
		return null;
	}

	/**
	 * Список всех групп
	 *
	 * @return UID группы -> отображаемое имя группы
	 */
	public static Hashtable<String, String> getGroups(Connection connection) throws DoceException {
		Hashtable<String, String> ret = new Hashtable<String, String>();
		// If two groups share a UID, the later one in the list overwrites the earlier entry.
		Vector<Group> list = Group.list();
		for (Group gr : list)
			ret.put(gr.getUniversalID().toString(), gr.getDisplayName());
		return ret;
	}

	public static Org getOrganization(DoceUID uid, Connection c, Employee me) throws DoceException {
		return Org.get(uid, c);
	}

	public static void clear() {
		nameCache.get().clear();
	}

	/**
	 * Overwrites or adds the entry under its UID string in the calling thread's cache only.
	 */
	public static void refresh(DirName name) {
		nameCache.get().put(name.getUniversalID().toString(), name);
	}

	/**
	 * Delegates to ServerAccess.refresh and leaves nameCache untouched.
	 */
	public static void refreshNamesCache() {
		ServerAccess.refresh();
	}

	/**
	 * A root department has a null DEPARTMENT_LID and a PENDING_REMOVE of 0. The statement is
	 * closed in finally, and any SQLException is wrapped in a DoceException.
	 */
	public static Vector<Department> getRootDepartments() throws DoceException {
		Vector<Department> ret = new Vector<>();
		ContentTable depCnt = new ContentTable();
		SubjectsTable depSubj = new SubjectsTable();
		DepartmentsTable depDep = new DepartmentsTable();
		AbstractTable table = Department.getTable(depCnt, depSubj, depDep, null, null);
		table.setWhere(Condition.createAnd()
				.addIsNull(depCnt, ContentTable.ITEMS.DEPARTMENT_LID)
				.addEqual(depCnt, ContentTable.ITEMS.PENDING_REMOVE, 0));
		try {
			PreparedStatement st = table.prepareSelect();
			try {
				ResultSet rs = st.executeQuery();
				while (rs.next()) ret.add(new Department(rs));
				rs.close();
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new DoceException("can't load root departments", e);
		}
		return ret;
	}

	/**
	 * DOM getAttribute returns an empty string for a missing attribute, so no notemp means an
	 * employee. An unrecognized notemp value falls through to the exception.
	 */
	public static DirName replicate(Node node, Connection c) throws DoceException {
		String nodeName = node.getNodeName();
		if ("VivContact".equals(nodeName)) {
			Element vivContact = (Element) node;
			String notEmp = vivContact.getAttribute("notemp");
			if (notEmp.isEmpty())
				return new Employee().replicate(node, c);
			else if ("Organization".equals(notEmp))
				return new Org().replicate(node, c);
			else if ("Addressee".equals(notEmp))
				return new Addressee().replicate(node, c);
		} else if ("VivDepartment".equals(nodeName)) {
			return new Department().replicate(node, c);
		} else if ("VivGroup".equals(nodeName)) {
			return new Group().replicate(node, c);
		}
		throw new DoceException("Object not supported " + nodeName);
	}

	/**
	 * Adds the LID match to the where condition that Department.getTable already builds. Only the
	 * first row is used, and null is returned when no row matches.
	 */
	public static Department getDepartment(int localID) throws DoceException {
		Department ret = null;
		try {
			ContentTable dcnt = new ContentTable();
			SubjectsTable dsubj = new SubjectsTable();
			DepartmentsTable ddep = new DepartmentsTable();
			AbstractTable select = Department.getTable(dcnt, dsubj, ddep, null, null);
			select.getWhere().addEqual(dcnt, ContentTable.ITEMS.LID, localID);
			PreparedStatement st = select.prepareSelect();
			try {
				ResultSet rs = st.executeQuery();
				if (rs.next()) ret = new Department(rs);
				rs.close();
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new DoceException("",e);
		}
		return ret;
	}
}
