/*
 * Binds a session, a site profile and the server properties to the calling thread through
 * ThreadLocals. startSession builds a DoceSession and restartSession installs it; most other
 * methods read that thread's session and fail with DoceException when none is set. A process-wide
 * lock registry, shared by all threads, maps item UUIDs and tokens to LockToken objects; tokens
 * are also recorded in the owning session so that restarting it refreshes them. The site profile
 * is loaded lazily per thread, can be replaced when the stored copy is newer than a cached
 * timestamp, and is cleared by stopSession.
 */
package org.rentario.base;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceXMLdataObject;
import org.rentario.NoAccessException;
import org.rentario.catalogs.Catalog;
import org.rentario.catalogs.Okato;
import org.rentario.catalogs.Okved;
import org.rentario.dir.Employee;
import org.rentario.ecm.DoceProfile;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.SQL;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.StoragesTable;
import org.rentario.jdbc.tables.SubjectsTable;

public class Rentario {
	private static final ThreadLocal<DoceSession> threadSession = 
			new ThreadLocal<DoceSession>();
	private static final ThreadLocal<DoceProfile> siteProfile = 
			new ThreadLocal<DoceProfile>();
	private static final ThreadLocal<Properties> serverProfile = 
			new ThreadLocal<Properties>();
	
	/**
	 * Both maps hold the same LockToken objects, one keyed by item UUID and one by token. Every
	 * access locks locksByUUID, so the two maps change together.
	 */
	private static final Hashtable<String, LockToken> locksByUUID = 
			new Hashtable<String, LockToken>();
	private static final Hashtable<String, LockToken> locksByToken = 
			new Hashtable<String, LockToken>();
	
	protected static final String SITE_PROFILE = "SITE_PROFILE";
	protected static final String SITE_LOGO = "SITE_LOGO";
	
	/**
	 * Every session started here gets the id "setup", so restarting over another "setup" session
	 * does not stop the previous one.
	 */
	public static DoceSession startSession(Properties properties, 
			Employee me, Connection connection){
		return startSession("setup",properties,me,connection);
	}
	
	public static DoceSession startSession(String id,Properties properties, 
			Employee me, Connection connection){
		DoceSession ret = null;
		// Inactivity limit of 600 seconds; a lock requested with timeout 0 then lasts 600 * 1000 =
		// 600000 ms.
		ret = new DoceSession(id, properties, 60 * 10, me);
		return restartSession(ret,properties,connection);
	}
	public static DoceSession startSession(HttpSession httpSession, 
			Properties properties, Employee me, Connection connection){
		DoceSession ret = null;
		ret = new DoceSession(httpSession.getId(), properties, 
					httpSession.getMaxInactiveInterval(), me);
		return restartSession(ret,properties,connection);
	}
	
	public static DoceSession restartSession(DoceSession s, 
			Properties properties, Connection connection){
		// The previous session is stopped only when its id differs. A session with the same id is
		// simply replaced, and its connection is overwritten below.
		DoceSession old = threadSession.get();
		if(old!=null)
			if(!s.equals(old)) old.stop();
		// Each lock the session holds is refreshed; tokens that have expired are released by
		// refreshLock.
		for(String token:s.getLocks()) refreshLock(token);
		threadSession.set(s);
		serverProfile.set(properties);
		// The supplied connection replaces any cached one. Passing null makes the session open its
		// own connection from the data source on first use.
		s.connection = connection;
		return s;
	}
	public static DoceSession getSession() throws DoceException {
		DoceSession s = threadSession.get();
		if (s == null)
			throw new DoceException(
					"Для текущей нити сессия не инициализирована.");
		return s;
	}
	/**
	 * Does nothing when the thread has no session; otherwise it clears the cached connection and
	 * all three thread-local values.
	 */
	public static void stopSession() {
		DoceSession s = threadSession.get();
		if (s != null) {
			s.stop();
			threadSession.remove();
			siteProfile.remove();
			serverProfile.remove();
		}
	}
	
	public static Connection getConnection() throws DoceException{
		DoceSession s = threadSession.get();
		if (s == null)
			throw new DoceException(
					"Для текущей нити сессия не инициализирована.");
		return s.getConnection();
	}
	
	/**
	 * Selects storage ids whose CLOSED column is null and takes the first row returned. An id of 0
	 * is treated as no open storage and raises an exception.
	 */
	public static int getStorage(AbstractContent content) throws DoceException{
		DoceSession s = threadSession.get();
		if (s == null)
			throw new DoceException(
					"Для текущей нити сессия не инициализирована.");
		int id=0;
		StoragesTable stt=new StoragesTable(getDbName());
		AbstractTable select=stt
				.addToResult(StoragesTable.ITEMS.ID, stt)
				.setWhere(Condition
						.createAnd()
						.addIsNull(stt,StoragesTable.ITEMS.CLOSED));
		try{
			PreparedStatement st=select.prepareSelect();
			try{
				ResultSet rs=st.executeQuery();
				if(rs.next()) id=rs.getInt(1);
				rs.close();
			}finally{ st.close(); }
		}catch(SQLException e){
			throw new DoceException("",e);
		}
		if(id==0) throw new DoceException("no one storage is opened");
		return id;
	}

	public static Employee getCurrentUser() throws DoceException {
		DoceSession s = threadSession.get();
		if (s == null)
			throw new DoceException(
					"Для текущей нити сессия не инициализирована.");
		return s.getCurrentUser();
	}

	public static String getURI(URLAccessible cnt) throws DoceException {
		StringBuffer uri=new StringBuffer();
		// The address is the profile's HOME value followed by the first element of getURL().
		// Without HOME the buffer stays empty and the method returns null.
		String home=getSiteProfile(getConnection()).getString(DoceSiteProfile.HOME.name());
		if(home!=null) {
			uri.append(home);
			uri.append(cnt.getURL()[0]);
		}
		try {
			// The whole address, prefix included, is URL-encoded as a single value. If that
			// encoding throws UnsupportedEncodingException, the unencoded text is returned.
			return (uri.length()>0)?
			URLEncoder.encode(uri.toString(), "UTF-8 "):
					null;
		} catch (UnsupportedEncodingException e) {
			return uri.toString();
		}
	}
	
	public static String getCurrentToken(String uuid){
		synchronized (locksByUUID) {
			LockToken t=locksByUUID.get(uuid);
			if(t==null) return null;
			else return t.getToken();
		}
	}
	
	public static Employee getCurrentLocker(String uuid){
		synchronized (locksByUUID) {
			LockToken t=locksByUUID.get(uuid);
			if(t==null) return null;
			else return t.getUser();
		}				
	}
	

	/**
	 * A timeout of 0 means the session's inactivity limit in milliseconds, for example 600 s
	 * becomes 600000. While a valid lock exists on the UUID the method returns null, whoever holds
	 * it. An expired lock is released and replaced. The new token is stored in both maps and in
	 * the session.
	 */
	public static String lock(long timeout,String uuid) throws DoceException{
		DoceSession s = threadSession.get();
		if (s == null)
			throw new DoceException(
					"Для текущей нити сессия не инициализирована.");
		if(timeout==0) timeout=s.getMaxInactive()*1000;
		synchronized (locksByUUID) {
			LockToken t=locksByUUID.get(uuid);
			// The else belongs to the inner if: it runs only when a lock exists but is no longer
			// valid. unlock can be called here because the monitor is re-entrant.
			if(t!=null)
				if(t.isValid()) return null;
				else unlock(t.getToken());
			t=new LockToken(uuid, timeout, getCurrentUser());
			locksByUUID.put(uuid, t);
			locksByToken.put(t.getToken(), t);
			s.addLock(t.getToken());
			return t.getToken();
		}		
	}

	/**
	 * Returns false for an unknown token and releases an expired one, also returning false. A
	 * valid lock has its lifetime extended and is stored again under both keys.
	 */
	public static boolean refreshLock(String token) {
		synchronized (locksByUUID) {
			LockToken t=locksByToken.get(token);
			if(t==null) return false;
			if(t.isValid()) t.refresh();
			else {
				unlock(token);
				return false;
			}
			locksByUUID.put(t.getUUID(), t);
			locksByToken.put(t.getToken(), t);
			return true;
		}		
	}

	public static void unlock(String token) {
		synchronized (locksByUUID) {
			LockToken t=locksByToken.remove(token);
			// unknown or already released token
			if(t==null) return;
			locksByUUID.remove(t.getUUID());
			DoceSession s= threadSession.get();
			// Only the calling thread's session loses the token. Another session that listed it
			// keeps the entry, and refreshLock then reports false for it.
			if(s!=null) s.removeLock(t.getToken());
		}		
	}

	protected static DoceProfile openProfile(String name,
			Connection c) throws DoceException {
		return DoceProfile.load(null, name, c);
	}
	
	/**
	 * Joins content with subjects on LID and matches PROFILE-class rows with the given title and
	 * no parent. Returns the MODIFIED timestamp of the first match, or null when there is none;
	 * any failure is wrapped in DoceException.
	 */
	protected static Date getProfileModified(String name) throws DoceException{
		Date modified=null;
		try{
		AbstractTable select=new ContentTable();
		SubjectsTable selectSubjects = new SubjectsTable();
		select.joinWith(select, selectSubjects, AbstractTable.JOINS.INNER, 
				ContentTable.ITEMS.LID,SubjectsTable.ITEMS.LID);                    
		Condition cond=Condition
				.createAnd()
				.addEqual(
						select,
						ContentTable.ITEMS.CLASS_ID,
						DoceClass.PROFILE.getId())
				.addEqual(selectSubjects, SubjectsTable.ITEMS.TITLE, name)
				.addIsNull(select, ContentTable.ITEMS.PARENT_LID);
		PreparedStatement st=select
				.addToResult(ContentTable.ITEMS.MODIFIED,null,select)
				.setWhere(cond)
				.prepareSelect();
		try{
			ResultSet rs=st.executeQuery();
			if(rs.next())
				modified=rs.getTimestamp(1);
			rs.close();
		}finally{ st.close(); }
		}catch(Exception e){
			throw new DoceException("can't get profile date",e);
		}
		return modified;
	}

	protected static void setSiteProfileFromCache(DoceProfile cachedProfile) {
		siteProfile.set(cachedProfile);
	}

	/**
	 * 
	 * @param cached timestamp
	 * @return true - was set from cache, false - loaded from database
	 * @throws DoceException
	 */
	protected static boolean setSiteProfileFromCache(DoceProfile cachedProfile, long cached) 
			throws DoceException {
		// Example: cached = 1000 and a stored stamp of 2000 ms cause a reload from the database
		// and a return of false. With no stamp, or a stamp not newer than cached, the passed
		// profile is installed.
		DoceProfile profile = cachedProfile;
		boolean isSetFromCache = true;
		Date stamp = getProfileModified(SITE_PROFILE);
		if (null != stamp && stamp.getTime() > cached) {
			// Clearing the thread value first forces getSiteProfile to load from the database
			// instead of returning the old profile.
			siteProfile.remove();
			profile = getSiteProfile(getConnection());
			isSetFromCache = false;
		}
		if (isSetFromCache) {
			siteProfile.set(profile);			
		}
		return isSetFromCache;
	}

	/**
	 * Loads the named profile, replaces the XML under its "root" element with the stream's content
	 * and saves it.
	 */
	protected static void updateProfile(String name, InputStream value)
			throws DoceException {
		DoceProfile profile = DoceProfile.load(null, name, getConnection());
		DoceXMLdataObject data = profile.getData("root");
		data.setXMLContent(value, "root");
		profile.save();
	}

	public static DoceProfile getSiteProfile() throws DoceException {
		return getSiteProfile(getConnection());
	}
	
	/**
	 * Loaded once per thread and reused until stopSession or setSiteProfileFromCache replaces it.
	 * The connection argument is used only on that first load.
	 */
	public static DoceProfile getSiteProfile(Connection connection) throws DoceException {
		DoceProfile ret = siteProfile.get();
		if (ret == null) {
			ret = DoceProfile.load(null, SITE_PROFILE, connection);
			siteProfile.set(ret);
		}
		return ret;
	}

	protected static void setSiteLogo(InputStream in) throws DoceException {
		Employee me = getCurrentUser();
		// Only members of the DoceAdmins group may replace the logo; anyone else gets
		// NoAccessException.
		if (me.isMemberOf("DoceAdmins")) {
			updateProfile(SITE_LOGO, in);
		} else {
			throw new NoAccessException();
		}
	}
	
	public static Properties getServerProfile(){
		return serverProfile.get();
	}
	
	/**
	 * Matches the id case-insensitively and builds a new instance on each call. Any other id
	 * yields null.
	 */
	public static Catalog getCatalog(String id) {
		if ("OKVED".equalsIgnoreCase(id))
			return new Okved();
		if ("OKATO".equalsIgnoreCase(id))
			return new Okato();
		return null;
	}

	
	public static boolean isUserThread() throws DoceException {
		// True when the current employee's LID is non-zero.
		if (Rentario.getCurrentUser().getLID()!=0)
			return true;
		return false;
	}

	public static int getSiteId() {
		return threadSession.get().getSiteId();
	}

	public static String getDbName() {
		return threadSession.get().getDbName();
	}

	public static SQL getDbEngine() {
		return threadSession.get().getDbEngine();
	}
}
