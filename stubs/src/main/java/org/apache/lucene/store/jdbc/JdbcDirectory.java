/*
 * Stand-in: replaces JdbcDirectory of the outside "Lucene JDBC directory" library, whose only
 * published build is for Lucene 2.4. A Lucene 4.4 Directory keeping each index file as one row of a
 * database table; files are read and written whole through Lucene's in-memory buffers. Statements run
 * on the caller's connection, which is never committed, rolled back or closed here, so they follow the
 * caller's transaction (or autocommit). Deleted files stay marked until deleteMarkDeleted, so readers
 * still on an older commit can open them meanwhile.
 */
package org.apache.lucene.store.jdbc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.RAMFile;
import org.apache.lucene.store.RAMInputStream;
import org.apache.lucene.store.RAMOutputStream;
import org.apache.lucene.store.jdbc.dialect.MySQLInnoDBDialect;

public class JdbcDirectory extends Directory {
	private final Connection connection;
	private final MySQLInnoDBDialect dialect;
	private final String tableName;
	private final String table;

	public JdbcDirectory(Connection connection, MySQLInnoDBDialect dialect, String tableName) {
		this.connection = connection;
		this.dialect = dialect;
		this.tableName = tableName;
		this.table = dialect.quote(tableName);
		// A lock is a row of its own name, present while the lock is held.
		lockFactory = new LockFactory() {
			@Override
			public Lock makeLock(final String name) {
				return new Lock() {
					@Override
					public boolean obtain() throws IOException {
						return update("INSERT IGNORE INTO " + table + " VALUES (?, NULL, 0, ?, 0)", name, System.currentTimeMillis()) == 1;
					}
					@Override
					public void release() throws IOException {
						clearLock(name);
					}
					@Override
					public boolean isLocked() throws IOException {
						return fileExists(name);
					}
				};
			}
			@Override
			public void clearLock(String name) throws IOException {
				update("DELETE FROM " + table + " WHERE name = ?", name);
			}
		};
	}

	public boolean tableExists() throws IOException {
		try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), null, tableName, null)) {
			return rs.next();
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	public void create() throws IOException {
		update(dialect.createTableSql(table));
	}

	/** Removes files marked deleted more than delta milliseconds ago. */
	public void deleteMarkDeleted(long delta) throws IOException {
		update("DELETE FROM " + table + " WHERE deleted = 1 AND modified < ?", System.currentTimeMillis() - delta);
	}

	@Override
	public String[] listAll() throws IOException {
		List<String> names = new ArrayList<String>();
		try (PreparedStatement ps = connection.prepareStatement("SELECT name FROM " + table + " WHERE deleted = 0");
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) names.add(rs.getString(1));
		} catch (SQLException e) {
			throw new IOException(e);
		}
		return names.toArray(new String[names.size()]);
	}

	@Override
	public boolean fileExists(String name) throws IOException {
		return select("1", name) != null;
	}

	@Override
	public void deleteFile(String name) throws IOException {
		if (update("UPDATE " + table + " SET deleted = 1, modified = ? WHERE name = ? AND deleted = 0", System.currentTimeMillis(), name) == 0)
			throw new FileNotFoundException(name);
	}

	@Override
	public long fileLength(String name) throws IOException {
		Object size = select("size", name);
		if (size == null) throw new FileNotFoundException(name);
		return ((Number) size).longValue();
	}

	/** The file is buffered in memory and stored as one row when the output is closed. */
	@Override
	public IndexOutput createOutput(final String name, IOContext context) throws IOException {
		return new RAMOutputStream() {
			@Override
			public void close() throws IOException {
				super.close();
				byte[] content = new byte[(int) length()];
				writeTo(content, 0);
				update("REPLACE INTO " + table + " VALUES (?, ?, ?, ?, 0)", name, content, content.length, System.currentTimeMillis());
			}
		};
	}

	@Override
	public IndexInput openInput(String name, IOContext context) throws IOException {
		byte[] content = (byte[]) select("content", name);
		if (content == null) throw new FileNotFoundException(name);
		RAMFile file = new RAMFile();
		RAMOutputStream out = new RAMOutputStream(file);
		out.writeBytes(content, content.length);
		out.close();
		return new RAMInputStream(name, file);
	}

	/** Rows are written when each output closes; they last as the caller's transaction does. */
	@Override
	public void sync(Collection<String> names) throws IOException {
	}

	/** The connection belongs to the caller and stays open. */
	@Override
	public void close() throws IOException {
		isOpen = false;
	}

	private Object select(String column, String name) throws IOException {
		try (PreparedStatement ps = connection.prepareStatement("SELECT " + column + " FROM " + table + " WHERE name = ? AND deleted = 0")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	private int update(String sql, Object... params) throws IOException {
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}
}
