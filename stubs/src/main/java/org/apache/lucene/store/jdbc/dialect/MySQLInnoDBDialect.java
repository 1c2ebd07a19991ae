/*
 * Stand-in: replaces the MySQL/InnoDB dialect of the outside "Lucene JDBC directory" library (no
 * build of it for Lucene 4.4 exists). It gives JdbcDirectory the MySQL-specific SQL it needs.
 */
package org.apache.lucene.store.jdbc.dialect;

public class MySQLInnoDBDialect {
	/** Back-quotes a table name, which may hold characters such as '-'. */
	public String quote(String name) {
		return "`" + name + "`";
	}

	/** One row per index file; deleted files stay marked until deleteMarkDeleted removes them. */
	public String createTableSql(String quotedName) {
		return "CREATE TABLE " + quotedName + " (name VARCHAR(50) NOT NULL PRIMARY KEY, content LONGBLOB,"
			+ " size BIGINT NOT NULL, modified BIGINT NOT NULL, deleted TINYINT NOT NULL) ENGINE=InnoDB";
	}
}
