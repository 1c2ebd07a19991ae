/*
 * Computes and caches, for a directory entry known by LID or for an LDAP distinguished name, three
 * things: the LIDs it may act as with full access, the LIDs it may only read, and the names of the
 * groups it belongs to. Lookups through get build missing entries with rebuildNames, which gathers
 * the entry's own LID, assistant managers, and parent departments. It then adds group membership
 * from LDAP (Active Directory or another server) or, for users without LDAP, from ACL rows in the
 * database. Building is recursive, because department and group entries come through the same
 * cache and their LIDs are merged in. Two static maps index entries by LID and by DN and share the
 * cacheByLID lock, and refresh walks every cached entry to rebuild stale ones and drop unused user
 * entries.
 */
package org.rentario.dir;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.NoAccessException;
import org.rentario.base.DoceACL;
import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.AclTable;
import org.rentario.jdbc.tables.AssistantsTable;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.EmployeesTable;
import org.rentario.jdbc.tables.GroupSearchTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.rentario.utils.LdapUtils;

class ServerAccess {
	private static Logger LOG = Logger.getLogger(ServerAccess.class);
	/**
	 * Entries keyed by LID; this map's monitor also guards cacheByDN and the field swaps made in
	 * refresh, so every cache read or write locks it.
	 */
	private static Hashtable<Integer, ServerAccess> cacheByLID = new Hashtable<>();
	/**
	 * Entries keyed by LDAP DN; one entry sits in both maps when it has both a LID and a DN.
	 */
	private static Hashtable<String, ServerAccess> cacheByDN = new Hashtable<>();
	private String dn = null;
	private int lid = 0;
	private DoceClass doceClass = null;
	/**
	 * Time of the last build; it stays 0 until the constructor's rebuild ends, which lets
	 * rebuildNames run DN and group-LID lookups only on the first build.
	 */
	private long cached = 0;
	/**
	 * Time of the last lookup through get; compared with cached to tell whether a user entry was
	 * used since it was last built.
	 */
	private long accessed = 0;
	private Vector<String> names;
	/**
	 * Full-access LIDs: the entry's own LID, inherited department LIDs, assistant managers and
	 * groups; duplicates may occur.
	 */
	private Vector<Integer> lids;
	/**
	 * Read-only LIDs, filled after lids and skipping any LID already collected there at that
	 * point.
	 */
	private Vector<Integer> ro_lids;
	
	/**
	 * Builds an entry for an LDAP DN with no LID; the class is left null, so rebuildNames treats
	 * it as a group and may find its LID by group name.
	 */
	private ServerAccess(String dn) {
		final long debugStart = System.currentTimeMillis();
		this.dn = dn;
		this.lids = new Vector<Integer>();
		this.ro_lids = new Vector<Integer>();
		this.names = new Vector<String>();
		try {
			// LDAP is used only when the server profile sets rentario.groups.useLdap to yes; the
			// connection is closed even when the rebuild throws.
			if ("yes".equals(Rentario.getServerProfile().getProperty("rentario.groups.useLdap"))) {
				LdapUtils ldap = LdapUtils.getInstance();
				try {
					rebuildNames(this, ldap, lids, ro_lids, names, null);
				} finally {
					if (ldap != null)
						ldap.close();
				}
			} else {
				rebuildNames(this, null, lids, ro_lids, names, null);
			}
		} catch (DoceException e) {
			LOG.error("can't get access names for " + dn, e);
		}
		cached = accessed = System.currentTimeMillis();
		if (LOG.isInfoEnabled()) {
			final String sn = (dn == null ? "" : dn) + (lid == 0 ? "" : "/" + lid);
			if (LOG.isDebugEnabled()) {
				for (final String nm : names)
					LOG.debug(sn + " is in " + nm);
			}
			LOG.info("get Access Names for " + sn
					+ " in " + Long.toString(System.currentTimeMillis() - debugStart)
					+ " millis");
		}
	}

	/**
	 * Builds an entry for a LID; with no object, as in the recursive parent lookups, the LID is
	 * taken to be a department.
	 */
	private ServerAccess(int lid, DirName obj) {
		final long debugStart = System.currentTimeMillis();
		this.lid = lid;
		this.lids = new Vector<Integer>();
		this.ro_lids = new Vector<Integer>();
		this.names = new Vector<String>();
		if (obj != null) {
			this.doceClass = DoceClass.get(obj.getUniversalID().getClassID());
		} else {
			this.doceClass = DoceClass.DEPARTMENT;
		}
		try {
			if ("yes".equals(Rentario.getServerProfile().getProperty("rentario.groups.useLdap"))) {
				LdapUtils ldap = LdapUtils.getInstance();
				try {
					rebuildNames(this, ldap, lids, ro_lids, names, obj);
				} finally {
					if (ldap != null)
						ldap.close();
				}
			} else {
				rebuildNames(this, null, lids, ro_lids, names, obj);
			}
		} catch (DoceException e) {
			LOG.error("can't get access names for " + lid, e);
		}
		cached = accessed = System.currentTimeMillis();
		if (LOG.isInfoEnabled()) {
			final String sn = (dn == null ? "" : dn) + (this.lid == 0 ? "" : "/" + this.lid);
			if (LOG.isDebugEnabled()) {
				for (final String nm : names)
					LOG.debug(sn + " is in " + nm);
			}
			LOG.info("get Access Names for " + sn
					+ " in " + Long.toString(System.currentTimeMillis() - debugStart)
					+ " millis");
		}
	}
	
	/**
	 * Decides during refresh whether to rebuild. Department entries rebuild only when some
	 * department changed after the last build (cached 1000 and latest change 1200 gives true),
	 * group entries always rebuild, and user and DN-only entries rebuild only if looked up since
	 * the last build.
	 */
	protected boolean needRefresh(long depLastModified) {
		if (lid != 0) {
			if (doceClass == DoceClass.DEPARTMENT) {
				if (cached < depLastModified)
					return true;
				else
					return false;
			} else if (doceClass == DoceClass.GROUP) {
				return true;
			} else if (accessed > cached) {
				return true;
			} else {
				return false;
			}
		} else if (accessed > cached) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Paired with needRefresh in refresh: a user entry not looked up since it was built fails here
	 * and is evicted, while every other entry passes.
	 */
	protected boolean isValid() {
		if ((lid == 0) || (doceClass != DoceClass.USER)) 
			return true;
		else if (accessed > cached) 
			return true;
		else
			return false;
	}
	
	protected static ServerAccess get(DirName obj) throws DoceException {
		return get(obj.getLID(), obj);
	}
	
	/**
	 * Returns the live vector; refresh swaps in a new one instead of changing it, so a caller
	 * keeps the set it received.
	 */
	protected Vector<Integer> getAccess() {
		return lids;
	}
	
	protected Vector<Integer> getReadOnlyAccess() {
		return ro_lids;
	}
	
	protected Vector<String> getGroupNames() {
		return names;
	}
	
	/**
	 * Looks up and stamps the access time under the lock. A missing entry is built outside the
	 * lock, so the recursive lookups made while building can take it, and is then stored under its
	 * LID and under any DN found during the build.
	 */
	private static ServerAccess get(int key, DirName obj) throws DoceException {
		ServerAccess namesList;
		synchronized (cacheByLID) {
			namesList = cacheByLID.get(key);
			if (namesList != null) 
				namesList.accessed = System.currentTimeMillis();
		}
		if (namesList == null) {
			namesList = new ServerAccess(key, obj);
			synchronized (cacheByLID) {
				if (namesList.lid != 0)
					cacheByLID.put(namesList.lid, namesList);
				if (namesList.dn != null)
					cacheByDN.put(namesList.dn, namesList);
			}
		}
		return namesList;
	}
	
	/**
	 * Same as the LID lookup but keyed by DN; a DN entry whose group LID was found is also stored
	 * under that LID.
	 */
	private static ServerAccess get(String key) throws DoceException {
		ServerAccess namesList;
		synchronized (cacheByLID) {
			namesList = cacheByDN.get(key);
			if (namesList != null) 
				namesList.accessed = System.currentTimeMillis();
		}
		if (namesList == null) {
			namesList = new ServerAccess(key);
			synchronized (cacheByLID) {
				if (namesList.lid != 0)
					cacheByLID.put(namesList.lid, namesList);
				if (namesList.dn != null)
					cacheByDN.put(namesList.dn, namesList);
			}
		}
		return namesList;
	}
	
	/**
	 * Snapshots all LID entries plus DN-only entries under the lock, then rebuilds or evicts each
	 * one outside it.
	 */
	protected static void refresh() {
		final long debugStart = System.currentTimeMillis();
		Vector<ServerAccess> processOn;
		synchronized (cacheByLID) {
			processOn = new Vector<ServerAccess>(cacheByLID.size());
			processOn.addAll(cacheByLID.values());
			// Entries with both a DN and a LID are already in the snapshot from cacheByLID, so
			// only DN-only ones are added here.
			for (ServerAccess nl : cacheByDN.values())
				if (nl.lid == 0)
					processOn.add(nl);
		}
		// Read once per pass, so every department entry is compared against the same time.
		final long depLastModified = departmentsModified();
		try {
			if (!"yes".equals(Rentario.getServerProfile().getProperty("rentario.groups.useLdap"))) {
				for (ServerAccess namesList : processOn) 
					refresh(namesList, null, depLastModified);
			} else {
				try {
					LdapUtils ldap = LdapUtils.getInstance();
					try {
						for (ServerAccess namesList : processOn) 
							refresh(namesList, ldap, depLastModified);
					} finally {
						if (ldap != null)
							ldap.close();
					}
				} catch (NoAccessException nae) {
					for (ServerAccess namesList : processOn) 
						refresh(namesList, null, depLastModified);
				} catch (Exception e) {
					// Any other LDAP failure is logged with a shortened trace and also falls back
					// to the database.
					e.setStackTrace(Arrays.copyOf(e.getStackTrace(), 7));
					LOG.warn("can't get groups membership from LDAP", e);
					for (ServerAccess namesList : processOn) 
						refresh(namesList, null, depLastModified);
				}
			}
		} catch (Exception e) {
			// An exception from any entry ends the pass; entries after it keep their old data
			// until the next refresh.
			LOG.fatal("Can't refresh access rights", e);
		}
		if (LOG.isInfoEnabled()) {
			LOG.info("names cache refreshed in " + Long.toString(System.currentTimeMillis() - debugStart) + " millis");
		}
	}

	/**
	 * Rebuilds an entry if needRefresh says so, or evicts it if isValid fails. An entry whose LID
	 * no longer resolves in the directory is dropped from both maps instead of being rebuilt.
	 */
	private static void refresh(ServerAccess namesList, LdapUtils ldap, long depLastModified) throws DoceException {
		if (namesList.needRefresh(depLastModified)) {
			final long debugStart = System.currentTimeMillis();
			DirName obj = null;
			boolean dated = false;
			if (namesList.lid != 0) {
				obj = Directory.getDirName(namesList.lid, Rentario.getConnection());
				dated = obj == null;
			}
			if (dated) {
				synchronized (cacheByLID) {
					if (namesList.lid != 0)
						cacheByLID.remove(namesList.lid);
					if (namesList.dn != null)
						cacheByDN.remove(namesList.dn);
				}
			} else {
				// New vectors are filled outside the lock and swapped in together with the new
				// cached time, so a set already handed out is not modified by the rebuild.
				final Vector<Integer> ids = new Vector<Integer>();
				final Vector<Integer> ro_ids = new Vector<Integer>();
				final Vector<String> names = new Vector<String>(); 
				// Passing no object makes rebuildNames read user data from the database; cached is
				// nonzero here, so DN resolution and group-LID lookup are not repeated.
				rebuildNames(namesList, ldap, ids, ro_ids, names, null);
				synchronized (cacheByLID) {
					namesList.lids = ids;
					namesList.ro_lids = ro_ids;
					namesList.names = names;
					namesList.cached = System.currentTimeMillis();
				}
			}
			if (LOG.isInfoEnabled()) {
				final String sn = (namesList.dn == null ? "" : namesList.dn) + (namesList.lid == 0 ? "" : "/" + namesList.lid);
				if (LOG.isDebugEnabled()) {
					for (final String nm : namesList.names)
						LOG.debug(sn + " is in " + nm);
					LOG.debug("last accessed " + new Date(namesList.accessed).toString());
				}
				LOG.info("refresh Names for " + sn
						+ " in " + Long.toString(System.currentTimeMillis() - debugStart)
						+ " millis");
			}
		} else if (!namesList.isValid()) {
			synchronized (cacheByLID) {
				if (namesList.lid != 0)
					cacheByLID.remove(namesList.lid);
				if (namesList.dn != null)
					cacheByDN.remove(namesList.dn);
			}
		}
	}
	
	/**
	 * Fills ids, ro_ids and names for entry nl, and on the first build may set nl.dn or nl.lid.
	 * DNs collects the distinguished names whose LDAP groups count, and logins collects manager
	 * logins found by fillUserOrgNames.
	 */
	private static void rebuildNames(
			ServerAccess nl, LdapUtils ldap, 
			Vector<Integer> ids, Vector<Integer> ro_ids,
			Vector<String> names, DirName obj
			) throws DoceException {
		Vector<String> DNs = new Vector<String>();
		
		if (nl.dn != null)
			DNs.add(nl.dn);
		
		// The DN constructor leaves the class null, so DN-only entries are handled as groups.
		if (nl.doceClass == null)
			nl.doceClass = DoceClass.GROUP;
		
		Vector<String> logins = new Vector<String>();
		EmpInfo emp = null;
		
		// An entry with a LID lists that LID first in its full-access set.
		if (nl.lid != 0) {
			ids.add(nl.lid);
			switch (nl.doceClass) {
			case USER :
				// The object is passed only by the constructor; refresh passes null, so employee
				// data is then read from the database.
				if (obj != null) {
					emp = new EmpInfo((Employee) obj);
				} else {
					emp = new EmpInfo(nl.lid);
				}
				// The user's DN is resolved only on the first build; if both login and network
				// name resolve, both DNs count and nl.dn keeps the network name's.
				if ((ldap != null)&&(nl.dn == null)&&(nl.cached == 0)) {
					if (emp.login != null) {
						Vector<String> dnl = ldap.getDNbyLogin(Arrays.asList(new String[] {emp.login}));
						if (!dnl.isEmpty())
							DNs.add(nl.dn = dnl.firstElement());
					}
					if (emp.netName != null) {
						Vector<String> dnl = ldap.getDNbyLogin(Arrays.asList(new String[] {emp.netName}));
						if (!dnl.isEmpty())
							DNs.add(nl.dn = dnl.firstElement());
					}
				}
				// The first pass gives full access from type 2 assistant links and the user's
				// department. The second gives read-only access from type 1 links, skipping LIDs
				// already in ids.
				fillUserOrgNames(nl, nl.doceClass, (emp == null ? 0 : emp.parentID), ids, null, names, logins);
				fillUserOrgNames(nl, nl.doceClass, (emp == null ? 0 : emp.parentID), ro_ids, ids, names, logins);
				break;
			case DEPARTMENT :
				// emp is null for a department, so only the department's own parent row supplies
				// inherited LIDs.
				fillUserOrgNames(nl, nl.doceClass, (emp == null ? 0 : emp.parentID), ids, null, names, logins);
				fillUserOrgNames(nl, nl.doceClass, (emp == null ? 0 : emp.parentID), ro_ids, ids, names, logins);
				break;
			default:
				
			}
		}
		
		//Для групп LDAP добавляем в список групп имя группы. 
		if (ldap != null) {
			if (nl.lid != 0 && nl.doceClass == DoceClass.GROUP) 
				names.add(ldap.getGroupNameForDN(nl.dn));
			// On the first build of a DN-only entry, the group's LID is looked up by name; once
			// found, get also files the entry under that LID.
			if ((nl.cached == 0)&&(nl.lid == 0)) {
				String group = ldap.getGroupNameForDN(nl.dn); 
				if (group != null) {
					 if ((nl.lid = getGroupLID(group)) != 0) {
						 ids.add(nl.lid);
						 names.add(group);
					 }
				}
			}
			//есть две разных реализации LDAP. Microsoft Active Directory и всё остальное
			if (ldap.isMsActiveDirectory()) {
				// For Active Directory, the manager logins are passed along with the DNs as they
				// are.
				DNs.addAll(logins);
				fillGroupsFromAD(DNs, ldap, ids, names);
			} else {
				//получаем distinguished name по логинам найденным у органтзационных единиц
				//которыми управляет пользователь
				if (!logins.isEmpty())
					DNs.addAll(ldap.getDNbyLogin(logins));
				
				//получаем все группы LDAP, в которые входят пользователь, логины, эти группы и вышестоящие
				if (!DNs.isEmpty()) {
					fillGroupsFromLDAP(DNs, ldap, ids, names);
				}
			}
		} else if (emp != null) {
		//или, если не используется LDAP, берём группы из БД.
			fillGroupsFromDB(ids, names);
		}
	}
	
	/**
	 * Finds a group's LID by the hash of its name; returns 0 when no row matches and the first
	 * row's LID otherwise, wrapping any error in DoceException.
	 */
	private static int getGroupLID(String group) throws DoceException {
		int uuid = 0;
		try {
			GroupSearchTable select = new GroupSearchTable();
			PreparedStatement st = select
					.addToResult(GroupSearchTable.ITEMS.LID, select)
					.setWhere(
							Condition.createAnd().addEqual(select,
									GroupSearchTable.ITEMS.HASH,
									Group.hash4Val(group))).prepareSelect();
			try {
				ResultSet rs = st.executeQuery();
				if (rs.next()) {
					uuid = rs.getInt(1);
				}
			} finally {
				st.close();
			}
		} catch (Exception e) {
			throw new DoceException("", e);
		}
		return uuid;
	}
	
	/**
	 * Returns the latest modification time of any department content row in milliseconds. On no
	 * rows or a failed query it returns 0, and then no department entry is seen as stale.
	 */
	private static long departmentsModified() {
		long modified = 0;
		try {
			ContentTable cnt;
			PreparedStatement st = (cnt = new ContentTable())
					.addToResult("MAX(?)", ContentTable.ITEMS.MODIFIED, cnt)
					.setWhere(Condition.createAnd().addEqual(cnt, ContentTable.ITEMS.CLASS_ID, DoceClass.DEPARTMENT.getId()))
					.prepareSelect();
			try {
				ResultSet rs = st.executeQuery();
				if (rs.next()) {
					final Timestamp stamp = rs.getTimestamp(1); 
					if (stamp != null) modified = stamp.getTime();
				}
			} finally {
				st.close();
			}
		} catch (Exception e) {
			LOG.error(e);
		}
		return modified;
	}
	
	/**
	 * Adds the LIDs a user or department inherits. For a user it reads the managers the user
	 * assists (type 2 when check is null, type 1 otherwise) and collects each manager's LID,
	 * department and logins; for a department it reads its parent department. Each nonzero
	 * parent's cached LIDs are then merged, skipping those in check.
	 */
	private static void fillUserOrgNames(
			ServerAccess nl, DoceClass doceClass, int parentLid
			, Vector<Integer> ids, Vector<Integer> check
			, Vector<String> names, Vector<String> logins 
			) throws DoceException{
		Vector<Integer> parents = new Vector<Integer>();
		if (parentLid != 0) parents.add(parentLid);
		switch (doceClass) {
		case USER :
			try {
				ContentTable cntt = new ContentTable();
				EmployeesTable empt = new EmployeesTable();
				AssistantsTable asist = new AssistantsTable();
				PreparedStatement st = asist
					.addToResult(ContentTable.ITEMS.LID, cntt)
					.addToResult(ContentTable.ITEMS.DEPARTMENT_LID, cntt)
					.addToResult(EmployeesTable.ITEMS.LOGIN, empt)
					.addToResult(EmployeesTable.ITEMS.NETUSERNAME, empt)
					.joinWith(asist, cntt, AbstractTable.JOINS.INNER, AssistantsTable.ITEMS.MANAGER_LID, ContentTable.ITEMS.LID)
					.joinWith(asist, empt, AbstractTable.JOINS.LEFT, AssistantsTable.ITEMS.MANAGER_LID, EmployeesTable.ITEMS.LID)
					.setWhere(Condition.createAnd()
						.addEqual(asist, AssistantsTable.ITEMS.ASSISTANT_LID, nl.lid)
						.addEqual(asist, AssistantsTable.ITEMS.TYPE, 
								check == null ? 2 : 1)
					)
					.prepareSelect();
				try {
					ResultSet rs = st.executeQuery();
					String rec_login;
					while (rs.next()) {
						int id = rs.getInt(1);
						// In the read-only pass, a manager who already has full access is skipped,
						// and so is that manager's department.
						if ((check != null) && (check.contains(id)))
							continue;
						ids.add(id);
						// A NULL department reads as 0 and is ignored in the merge below.
						parents.add(rs.getInt(2));
						
						rec_login = rs.getString(3);
						if (rec_login != null)
							logins.add(rec_login);
						rec_login = rs.getString(4);
						if (rec_login != null)
							logins.add(rec_login);
					}
					rs.close();
				} finally {
					st.close();
				}
			} catch (Exception e) {
				throw new DoceException(
						"Ошибка при получении списка ассистентов контакта", e);
			}
			break;
		case DEPARTMENT :
			try {
				ContentTable cntt = new ContentTable();
				PreparedStatement st = cntt
					.addToResult(ContentTable.ITEMS.DEPARTMENT_LID, cntt)
					.setWhere(Condition.createAnd()
						.addEqual(cntt, ContentTable.ITEMS.LID, nl.lid)
						)
					.prepareSelect();
				try {
					ResultSet rs = st.executeQuery();
					while (rs.next()) {
						parents.add(rs.getInt(1));
					}
					rs.close();
				} finally {
					st.close();
				}
			} catch (Exception e) {
				throw new DoceException(
						"Ошибка при получении списка ассистентов контакта", e);
			}
			break;
		default:
			break;
		}
		
		// Parents are fetched as cached department entries, so each already holds its ancestors:
		// with dept 20 under dept 10, entry 20 holds 20 and 10, and a user in 20 gets both.
		for (Integer dep : parents) 
			if (dep != 0)
				for (Integer id : ServerAccess.get(dep, null).lids)
					if ((check == null) || !check.contains(id))
						ids.add(id);
	}
	
	/**
	 * Adds the groups recorded as MEMBER in the ACL table for any LID already in ids, with their
	 * subject titles. The query's LID list is taken before rows are appended, and an empty ids
	 * adds nothing. Only user entries built without LDAP reach this.
	 */
	private static void fillGroupsFromDB(
			Vector<Integer> ids
			, Vector<String> names) throws DoceException {
		if (ids.size() > 0) {
			try {
				SubjectsTable subjt = new SubjectsTable();
				AclTable acl = new AclTable();
				PreparedStatement st = acl
					.addToResult(AclTable.ITEMS.CNT_LID, acl)
					.addToResult(SubjectsTable.ITEMS.TITLE, subjt)
					.joinWith(acl, subjt, AbstractTable.JOINS.INNER, AclTable.ITEMS.CNT_LID, SubjectsTable.ITEMS.LID)
					.setWhere(Condition.createAnd()
						.addInSet(acl, AclTable.ITEMS.USER_LID, ids.toArray(new Integer[ids.size()]))
						.addEqual(acl, AclTable.ITEMS.PLAIN, DoceACL.PLAINS.MEMBER.getId())
						)
					.prepareSelect();
				try {
					ResultSet rs = st.executeQuery();
					while (rs.next()) {
						ids.add(rs.getInt(1));
						String nm = rs.getString(2);
						if (nm != null) names.add(nm);
					}
					rs.close();
				} finally {
					st.close();
				}
			} catch (Exception e) {
				throw new DoceException(
						"Ошибка при получении списка групп контакта", e);
			}
		}
	}
	
	/**
	 * For each LDAP group containing any of the member DNs, merges that group's own cached entry,
	 * which carries its parent groups and any LID found, without adding duplicates. A group listed
	 * among its own members is skipped with a warning.
	 */
	private static void fillGroupsFromLDAP(
			Vector<String> members, LdapUtils ldap,
			Vector<Integer> ids, Vector<String> names	
	) throws DoceException {
		for (String groupDN : ldap.getGroupsWithMember(members)) {
			if (!members.contains(groupDN)) {
				final ServerAccess groupAccess = ServerAccess.get(groupDN);
				for (Integer id : groupAccess.lids)
					if (!ids.contains(id))
						ids.add(id);
				for (String name : groupAccess.names)
					if (!names.contains(name))
						names.add(name);
			} else {
				LOG.warn("LDAP group " + groupDN +" contains itself");
			}
		}
	}
	
	/**
	 * @return distinguished names of found groups
	 */
	private static Vector<String> fillGroupsFromAD(
			Vector<String> members
			, LdapUtils ldap
			, Vector<Integer> ids
			, Vector<String> names	
	) throws DoceException {
		// Same merge as fillGroupsFromLDAP, but the group DNs come from getNamesInMemberOf; the
		// list is also returned, though rebuildNames ignores it.
		final Vector<String> groupDNs = ldap.getNamesInMemberOf(members);
		for (String groupDN : groupDNs) {
			if (!members.contains(groupDN)) {
				final ServerAccess groupAccess = ServerAccess.get(groupDN);
				for (Integer id : groupAccess.lids)
					if (!ids.contains(id))
						ids.add(id);
				for (String name : groupAccess.names)
					if (!names.contains(name))
						names.add(name);
			} else {
				LOG.warn("LDAP group " + groupDN +" contains itself");
			}
		}
		return groupDNs;
	}
	
	/**
	 * Login, network name and parent department LID of a user, read from the database or from a
	 * loaded object.
	 */
	private static class EmpInfo {
		String login = null;
		String netName = null;
		int parentID = 0;
		
		/**
		 * A left join, so a content row with no employee row gives null logins; with no content
		 * row, all fields keep their defaults.
		 */
		EmpInfo(int lid) throws DoceException {
			try {
				EmployeesTable empt = new EmployeesTable();
				ContentTable cntt = new ContentTable();
				PreparedStatement st = cntt
						.addToResult(ContentTable.ITEMS.DEPARTMENT_LID, cntt)
						.addToResult(EmployeesTable.ITEMS.LOGIN, empt)
						.addToResult(EmployeesTable.ITEMS.NETUSERNAME, empt)
						.joinWith(cntt, empt, AbstractTable.JOINS.LEFT, ContentTable.ITEMS.LID,
								EmployeesTable.ITEMS.LID)
						.setWhere(Condition.createAnd().addEqual(cntt, ContentTable.ITEMS.LID, lid))
						.prepareSelect();
				try {
					ResultSet rs = st.executeQuery();
					if (rs.next()) {
						parentID = rs.getInt(1);
						login = rs.getString(2);
						netName = rs.getString(3);
					}
					rs.close();
				} finally {
					st.close();
				}
			} catch (Exception e) {
				throw new DoceException("",e);
			}		
		}

		/**
		 * Fills only the fields the object's type provides; any other object leaves the defaults.
		 */
		public EmpInfo(DirName obj) {
			if (obj instanceof AbstractOrgContact)
				parentID = ((AbstractOrgContact)obj).getParentDepLID();
			if (obj instanceof Employee) {
				login = ((Employee)obj).getLogin();
				netName = ((Employee)obj).getNetUserName();
			}
		}
		
	}
}
