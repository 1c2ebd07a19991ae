/*
 * Holds one user's session state: connection settings read from properties, the current employee,
 * an inactivity limit and the lock tokens the session owns. A JNDI data source and a connection
 * are obtained lazily and cached on the instance. Rentario installs an instance per thread, may
 * inject a ready connection through the protected field, and reads and updates the lock list as
 * locks are taken, refreshed and released. Two sessions are equal when their ids match.
 */
package org.rentario.base;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.rentario.DoceException;
import org.rentario.dir.Employee;
import org.rentario.jdbc.SQL;

/**
 * Per-user state that Rentario binds to a thread. It is serializable, but the data source and
 * connection are transient, so after deserialization both are obtained again on first use.
 */
public class DoceSession implements Serializable {
	private static final long serialVersionUID = 1L;
	private String sessionId = null;
	private String dataSourceName = null;
	private String dataSourceLogin = null;
	private String dataSourcePassword = null;
	private int siteId = 1;
	private String database = null;
	private SQL dbengine = null;
	private Employee user = null;
	/**
	 * Default of 180 seconds; every constructor call overwrites it with the value passed in.
	 */
	private int maxInactive = 60 * 3;
	/**
	 * Tokens of locks taken through this session; addLock keeps duplicates out, so each token
	 * appears at most once.
	 */
	private Vector<String> locks = new Vector<String>();
	/**
	 * Not serialized; after deserialization getDataSource performs the JNDI lookup again.
	 */
	private transient DataSource dataSource = null;

	// Internal connection cache for current thread.
	// Handy for cached connection.
	protected transient Connection connection = null;
	private static Logger LOGGER = Logger.getLogger(DoceSession.class);

	/**
	 * Reads the rentario.jdbc.* keys. A missing or non-numeric siteId is logged and leaves siteId at
	 * 1. maxInactive is in seconds; Rentario multiplies it by 1000 for lock timeouts.
	 */
	protected DoceSession(String id, Properties properties, int maxInactive, Employee me) {
		sessionId = id;
		dataSourceName = properties.getProperty("rentario.jdbc.source");
		dataSourceLogin = properties.getProperty("rentario.jdbc.login");
		dataSourcePassword = properties.getProperty("rentario.jdbc.password");
		try {
			siteId = Integer.parseInt(properties.getProperty("rentario.jdbc.siteId"));
		} catch (Exception e) {
			LOGGER.error("DoceSession site unknown", e);
		}
		database = properties.getProperty("rentario.jdbc.database");
		dbengine = SQL.fromCode(properties.getProperty("rentario.jdbc.engine"));
		this.maxInactive = maxInactive;
		this.user = me;
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(new StringBuilder("new DoceSession ").append(sessionId).append(" is created for ")
					.append(this.user == null ? "<system>" : this.user.getLogin()).toString());
	}

	/**
	 * The lookup runs only while the cached reference is null, so one lookup serves all later
	 * connections of this instance. The context is closed in finally even when the lookup throws.
	 */
	private DataSource getDataSource() throws NamingException {
		if (dataSource == null) {
			InitialContext ic = new InitialContext();
			try {
				dataSource = (DataSource) ic.lookup(dataSourceName);
			} finally {
				ic.close();
			}
			ic = null;
		}
		return dataSource;
	}

	/**
	 * The connection is cached until stop() clears the field. Repeated calls return the same
	 * object, whether it was opened here or handed in by Rentario.restartSession.
	 */
	public Connection getConnection() throws DoceException {
		if (connection == null)
			try {
				// Explicit credentials are used only when both login and password are set. With
				// either one missing, the data source's own default connection is requested.
				if (dataSourceLogin != null && dataSourcePassword != null) {
					connection = getDataSource().getConnection(dataSourceLogin, dataSourcePassword);
				} else {
					connection = getDataSource().getConnection();
				}
			} catch (Exception e) {
				// Leaves the field null so the next call tries to connect again instead of keeping
				// a failed state.
				connection = null;
				throw new DoceException("не могу установить соединение с БД", e);
			}
		return connection;
	}

	/**
	 * Only drops the reference to the cached connection; a later getConnection call opens a new
	 * one.
	 */
	protected void stop() {
		connection = null;
	}

	public Employee getCurrentUser() {
		return this.user;
	}

	public int getMaxInactive() {
		return this.maxInactive;
	}

	/**
	 * Equality rests on sessionId alone, so two instances built from the same id, such as the
	 * fixed "setup" id, count as the same session.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (obj instanceof DoceSession) {
			return sessionId.equals(((DoceSession) obj).sessionId);
		} else {
			return false;
		}
	}

	public String getId() {
		return sessionId;
	}

	public int getSiteId() {
		return siteId;
	}

	public String getDbName() {
		return database;
	}

	public SQL getDbEngine() {
		return dbengine;
	}

	protected void addLock(String lockToken) {
		if (!locks.contains(lockToken))
			locks.add(lockToken);
	}

	protected void removeLock(String lockToken) {
		if (locks.contains(lockToken))
			locks.remove(lockToken);
	}

	/**
	 * Returns a copy, so a caller can loop over the tokens while removeLock changes the underlying
	 * list.
	 */
	protected String[] getLocks() {
		String[] ret = new String[locks.size()];
		locks.copyInto(ret);
		return ret;
	}
}
