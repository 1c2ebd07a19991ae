/*
 * Groups the dialect-specific operations the JDBC layer calls. These are quoting identifiers,
 * building fields, paging SQL text and reading the last generated id. They also cover named locks,
 * counter updates, and creating databases, users and ownership. SQL.getProvider selects the
 * implementation, so callers never reference a dialect class directly.
 */
package org.rentario.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface SqlProvider {
	AbstractField getField(String table, String name);
	String enclose(String name);
	String enclose(String[] name);
	/**
	 * Edits the SQL text in place; UnionSelect passes its stored offset and limit, both 0 unless
	 * set.
	 */
	void applyFrameConditions(StringBuffer sql, int start, int limit);
	int getLastInsertedID(Connection c) throws SQLException;
	PreparedStatement prepareSetCategoryStatement(Connection c, int orderId,
			int categoryId, int parentId) throws SQLException;
	boolean createLock(Connection c, String lockString) throws SQLException;
	void releaseLock(Connection c, String lockString) throws SQLException;
	void increaseContentItems(Connection c, int increase, int id) throws SQLException;
	void increaseExpandableItems(Connection c, int lid, int increase) throws SQLException;
	boolean isDbExists(String dbName, Connection c) throws SQLException;
	boolean isUserExists(String owner, String host, Connection c) throws SQLException;
	void createUser(Connection c, String owner, String password, String host) throws SQLException;
	void createDatabase(Connection c, String dbName) throws SQLException;
	void setOwner(Connection c, String dbName, String owner, String host) throws SQLException;
}
