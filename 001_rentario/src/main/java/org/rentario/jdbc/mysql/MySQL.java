/*
 * Produces MySQL-specific SQL for the SqlProvider contract through one shared instance that holds
 * no other state. It covers backtick quoting and dot-joined names, LIMIT/OFFSET paging, reading
 * the last generated key, an upsert into the content table, named locks, counter updates on cnt
 * rows, and the setup steps that probe or create a schema, an account and its grants. Each method
 * works on the caller's Connection and closes the statements it opens, except
 * prepareSetCategoryStatement, which hands its statement back. The lock and last-insert calls read
 * MySQL per-connection state, so they must run on the connection that did the related work.
 */
package org.rentario.jdbc.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractField;
import org.rentario.jdbc.SqlProvider;

public class MySQL implements SqlProvider {

	private MySQL() {}

	/**
	 * Created when the class loads and shared by every caller, since the class has no other
	 * fields.
	 */
	private static MySQL instance = new MySQL();
	
	public static MySQL getInstance() {
		return instance;
	}
	@Override
	public AbstractField getField(String t, String f) {
		return new MySQLField(t,f);
	}

	@Override
	public String enclose(String var) {
		return new StringBuilder().append('`').append(var).append('`').toString();
	}

	@Override
	public String enclose(String[] var) {
		// Joins quoted parts with dots, e.g. {"db","cnt"} gives `db`.`cnt`. Each part gets a
		// leading dot and substring(1) drops the first one, so the array must hold at least one
		// name.
		StringBuffer b=new StringBuffer();
		for(String v:var){
			b.append('.').append(enclose(v));
		}
		return b.substring(1);
	}

	@Override
	public void applyFrameConditions(StringBuffer select, int start, int limit) {
		// A limit of 0 means no paging, and the offset is then dropped too; an offset is only
		// written together with a limit. Example: start 20, limit 10 appends " LIMIT 10 OFFSET
		// 20;". The semicolon ends the statement, so this must be the last thing appended.
		if (limit!=0){
			select.append(" LIMIT ").append(limit);
			if (start!=0)
				select.append(" OFFSET ").append(start);
		}
		select.append(';');
	}

	@Override
	public int getLastInsertedID(Connection c) throws SQLException {
		int last_id=0;
		Statement st=c.createStatement();
		try{
			// MySQL keeps LAST_INSERT_ID per connection, so c must be the connection that ran the
			// insert; 0 is returned when no row comes back.
			ResultSet rs=st.executeQuery("SELECT LAST_INSERT_ID();");
			if (rs.next()) last_id=rs.getInt(1);
			rs.close();
		} finally {
			st.close();
		}
		return last_id;
	}

	@Override
	public PreparedStatement prepareSetCategoryStatement(Connection c,
			int container_lid, int content_lid, int category_id)
			throws SQLException {
		// Upsert: when the new row collides on a unique key, the existing row takes the new
		// category and time instead. The UPDATE clause has its own placeholders, so parameters 5
		// and 6 repeat the values of 3 and 4.
		String sql="INSERT INTO "+enclose(new String[]{Rentario.getDbName(), "content"})+" (`content_container_lid`,`content_content_lid`,`content_category_id`,`content_modified`) VALUES (?,?,?,?) ON DUPLICATE KEY UPDATE `content_category_id`=?,`content_modified`=?;";
		PreparedStatement st=c.prepareStatement(sql);
		Timestamp m=new Timestamp(System.currentTimeMillis());
		try {
			st.setInt(1, container_lid);
			st.setInt(2, content_lid);
			// Category 0 is stored as SQL NULL in both the insert and the update.
			if (category_id==0){
				st.setNull(3,Types.INTEGER);
				st.setNull(5,Types.INTEGER);
			}
			else {
				st.setInt(3, category_id);
				st.setInt(5, category_id);
			}
			st.setTimestamp(4, m);
			st.setTimestamp(6, m);
			// The statement is returned unexecuted; the caller must execute and close it. It is
			// closed here only when a setter fails.
			return st;
		} catch(SQLException e){
			st.close();
			throw e;
		}
	}

	@Override
	public boolean createLock(Connection c, String lock) throws SQLException {
		boolean lockEstablished=false;
		// GET_LOCK waits up to 10 seconds and yields 1 on success, 0 on timeout and NULL on error.
		// getInt reads NULL as 0, so only 1 gives true. The lock belongs to connection c, so
		// releaseLock must be called with the same connection.
		PreparedStatement st=c.prepareStatement(
				"SELECT GET_LOCK(?,10);",
				ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_UPDATABLE
				);
		try {
			st.setString(1,lock);
			ResultSet rs=st.executeQuery();
			if (rs.first())
				lockEstablished=(rs.getInt(1)==1);
			rs.close();
		} finally {
			st.close();
		}
		return lockEstablished;
	}

	@Override
	public void releaseLock(Connection c, String lock) throws SQLException {
		PreparedStatement st=c.prepareStatement(
				"SELECT RELEASE_LOCK(?);"
				);
		try {
			st.setString(1,lock);
			// The RELEASE_LOCK result is not read, so releasing a lock this connection does not
			// hold raises no error.
			st.execute();
		} finally {
			st.close();
		}
	}

	@Override
	public void increaseContentItems(Connection c, int lid, int i) throws SQLException {
		addToCounter(c, "cnt_items", lid, i);
	}

	@Override
	public void increaseExpandableItems(Connection c, int lid, int i) throws SQLException {
		addToCounter(c, "cnt_expitems", lid, i);
	}

	/** Adds i to the counter column of the container row lid. */
	private void addToCounter(Connection c, String column, int lid, int i) throws SQLException {
		// The column text goes into the SQL directly, so only fixed names such as cnt_items and
		// cnt_expitems should be passed. A negative i lowers the counter. A lid with no matching
		// row updates nothing and raises no error.
		PreparedStatement st=c.prepareStatement("UPDATE "+enclose(new String[]{Rentario.getDbName(), "cnt"})+" SET `"+column+"`=(`"+column+"`+?) WHERE `lid`=?;");
		try {
			st.setInt(1, i);
			st.setInt(2, lid);
			st.executeUpdate();
		} finally {
			st.close();
		}
	}

	@Override
	public boolean isDbExists(String databaseName, Connection c) throws SQLException {
		Statement st = c.createStatement();
		try {
			// Probes the schema by creating and dropping a scratch table, which needs CREATE and
			// DROP rights. A setupcheck table already in the schema gets dropped.
			st.execute(new StringBuilder("CREATE TABLE IF NOT EXISTS `")
				.append(escapeIdentifier(databaseName))
				.append("`.`setupcheck`(`check` INT NOT NULL , PRIMARY KEY (`check`));")
				.toString()
				);
			st.execute(new StringBuilder("DROP TABLE `")
				.append(escapeIdentifier(databaseName))
				.append("`.`setupcheck`;")
				.toString()
				);
		} catch (SQLException e) {
			// Only an unknown schema (1049) answers false. Any other failure, such as missing
			// rights, says nothing of the schema and is thrown.
			if (e.getErrorCode() == 1049) return false;
			throw e;
		} finally {
			st.close();
		}
		return true;
	}

	@Override
	public boolean isUserExists(String user, String host, Connection c) throws SQLException {
		boolean exists=false;
		// Host and user must both match a row of the server's account table exactly, so the same
		// user under another host counts as absent. Reading mysql.user needs rights on that
		// schema.
		PreparedStatement st = c.prepareStatement(
			"SELECT * FROM `mysql`.`user` u where `Host`=? AND `User`=?;"
			);
		try{
			st.setString(1, host);
			st.setString(2, user);
			ResultSet rs = st.executeQuery();
			exists = rs.next();
			rs.close();
		} finally {
			st.close();
		}
		return exists;
	}

	@Override
	public void createUser(Connection c, String user, String password, String userHost) throws SQLException {
		// A null userHost gives just 'user', which MySQL takes as the any-host account. The
		// password is bound as a parameter, while the account parts are escaped into the text.
		PreparedStatement st = c.prepareStatement(
			new StringBuilder("CREATE USER '")
			.append((userHost==null)?escapeLiteral(user):escapeLiteral(user)+"'@'"+escapeLiteral(userHost))
			.append("' IDENTIFIED BY ?;")
			.toString()
			);
		try{
			st.setString(1, password);
			st.execute();
		} finally {
			st.close();
		}
	}

	@Override
	public void createDatabase(Connection c, String databaseName) throws SQLException {
		Statement st = c.createStatement();
		try {
			// An existing schema of that name is dropped with all its tables before it is created
			// again with utf8 as its default character set.
			st.execute(new StringBuilder("DROP SCHEMA IF EXISTS `")
				.append(escapeIdentifier(databaseName))
				.append("`;")
				.toString()
				);
			st.execute(new StringBuilder("CREATE SCHEMA `")
				.append(escapeIdentifier(databaseName))
				.append("` DEFAULT CHARACTER SET utf8;")
				.toString()
				);
		} finally {
			st.close();
		}
	}

	@Override
	public void setOwner(Connection c, String databaseName, String user, String userHost) throws SQLException {
		Statement st = c.createStatement();
		try {
			// Grants every privilege on all tables of the schema. The account is written as in
			// createUser, so a null userHost names the any-host account.
			st.execute(new StringBuilder("GRANT ALL ON `").append(escapeIdentifier(databaseName)).append("`.* TO '")
				.append((userHost==null)?escapeLiteral(user):escapeLiteral(user)+"'@'"+escapeLiteral(userHost))
				.append("';")
				.toString());
		} finally {
			st.close();
		}	
	}

	// doubles backticks so the name stays a single quoted identifier
	private static String escapeIdentifier(String name) {
		// Example: a`b becomes a``b. A null name becomes the text null.
		return String.valueOf(name).replace("`", "``");
	}

	// escapes backslashes and quotes inside a single-quoted account part
	private static String escapeLiteral(String value) {
		// Example: O'Neil becomes O''Neil and a\b becomes a\\b. A null value becomes the text
		// null.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}
}
