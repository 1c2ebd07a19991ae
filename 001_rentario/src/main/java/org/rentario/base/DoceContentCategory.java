/*
 * Represents one content category row and its lifecycle: creation, renaming, removal, replacement
 * by another category, and restoring. The class extends the table itself, so each instance stages
 * its own column values, and save turns them into an insert or an update by id. remove and split
 * mark the row removed and then queue a remove-category request on the same connection. get
 * resolves an id through the chain of replacements, while getList and getFullList load categories
 * for display and for the isValid checks.
 */
package org.rentario.base;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import org.rentario.DoceException;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.SQL;
import org.rentario.jdbc.tables.ContentCategoriesTable;

/**
 * Класс-представление таблицы категорий содержимого
 */
public class DoceContentCategory extends ContentCategoriesTable {
    private static final long serialVersionUID = 1L;
	
    /**
     * 0 until the row exists; save uses 0 to choose an insert.
     */
    private int id = 0;
	private String name = null;
	private Timestamp modified = null;
	/**
	 * Null while the category is in use; isValid tests it.
	 */
	private Timestamp removed = null;
    
	private DoceContentCategory() {
	}

	private void save(Connection c) throws DoceException {
		// Returns without touching the database when nothing is staged.
		if (hasNoUpdates()) return;
		DoceContentCategory t = this;
		setValue(ITEMS.MODIFIED, new Timestamp(System.currentTimeMillis()));
		try {
			PreparedStatement st;
			if (id == 0) {
				st = t.prepareInsert(c);
			} else {
				setWhere(Condition.createAnd()
						.addEqual(t, ITEMS.ID, id));
				st = t.prepareUpdate(c);
			}
			try {
				st.executeUpdate();
				// The generated id is read right after the insert, on the same connection.
				if (id == 0)
					id = SQL.getProvider().getLastInsertedID(c);
			} finally {
				st.close();
			}
		} catch (Exception e) {
			throw new DoceException(
					"Ошибка при обновлении таблицы"
					, e);
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Timestamp getModified() {
		return modified;
	}

	public boolean isValid() {
		if (removed==null) return true;
		return false;
	}


	public void rename(String name, Connection c) throws DoceException {
		if (removed != null) throw new DoceException("Эта категория уже удалена");
		// Null or empty names are rejected before anything is staged.
		if (name == null || "".equals(name)) throw new DoceException("Наименование категории не должно быть пустым");
		setValue(ITEMS.NAME,this.name=name);
		save(c);
	}
	
	public void remove(Connection c) throws DoceException {
		if (removed != null) throw new DoceException("Эта категория уже удалена");
		setValue(ITEMS.REMOVED,removed = new Timestamp(System.currentTimeMillis()));
		save(c);
		// Passing 0 means the removed category has no replacement.
		AdminRequest ar = AdminRequest.createRemoveCategoryRequest(id, 0);
		ar.send(c);
	}
	
	/**
	 * Marks this category removed and replaced by dcc, then queues a request that carries both
	 * ids; unlike remove, it does not reject a category that is already removed.
	 */
	public void split(DoceContentCategory dcc, Connection c) throws DoceException {
		setValue(ITEMS.REPLACED_BY_ID,dcc.getId());
		setValue(ITEMS.REMOVED,removed = new Timestamp(System.currentTimeMillis()));
		save(c);
		AdminRequest ar = AdminRequest.createRemoveCategoryRequest(id, dcc.getId());
		ar.send(c);
	}

	public void restore(Connection c) throws DoceException {
		setValue(ITEMS.REMOVED, null);
		save(c);
		// Cleared only after save succeeds, so a failed save leaves the object still marked
		// removed.
		removed = null;
	}
	
	/**
	 * Inserts only the name with a direct statement and takes the id from the generated keys;
	 * modified is set from the local clock, not read back.
	 */
	public static DoceContentCategory create(String name, Connection c) throws DoceException {
		DoceContentCategory dcc = new DoceContentCategory();
		dcc.name = name;
		try {
			PreparedStatement st = c
					.prepareStatement("INSERT INTO `Categories` (`Name`) VALUES (?);", Statement.RETURN_GENERATED_KEYS);
			try {
				st.setString(1, name);
				st.executeUpdate();
				ResultSet rs = st.getGeneratedKeys();
				if (rs.first()) {
					dcc.id = rs.getInt(1);
				} else {
					rs.close();
					throw new DoceException(
							"Ошибка создания категории, не возвращён ID.");
				}
				rs.close();
				dcc.modified = new Timestamp(System.currentTimeMillis());
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new DoceException(
					"Ошибка при обновлении таблицы"
					, e);
		}
		return dcc;
	}

	public static DoceContentCategory get(String id, Connection c) throws DoceException {
		return get(Integer.parseInt(id), c);
	}
	
	public static DoceContentCategory get(int id, Connection c) throws DoceException {
		// 0 is never accepted as a category id here, and a replacement of 0 ends the loop below.
		if (id==0) throw new DoceException("Такой категории нет");
		DoceContentCategory dcc = null;
		try {
			PreparedStatement st = c
					.prepareStatement("SELECT `Name`,`Modified`,`Removed`,`Replaced` FROM `Categories` WHERE `ID`=?;");
			try {
				st.setInt(1, id);
				// Follows at most three replacements. If A is replaced by B, then C, then D, D is
				// read on the fourth pass and returned on the fifth; a longer chain leaves the
				// loop and throws.
				int replacedBy = id;
				int deep = 0; 
				do {
					if(replacedBy==0) return dcc;
					ResultSet rs = st.executeQuery();
					if (rs.first()) {
						replacedBy = rs.getInt(4);
						// A category found at the end of the chain is returned even when it is
						// removed, with removed set.
						if(replacedBy==0) {
							dcc = new DoceContentCategory();
							// id now holds the last category in the chain, so the caller gets the
							// replacement rather than the id it asked for.
							dcc.id=id;
							dcc.name=rs.getString(1);
							dcc.modified=rs.getTimestamp(2);
							dcc.removed=rs.getTimestamp(3);
							rs.close();
						} else {
							// follow the chain of replacing categories
							rs.close();
							id = replacedBy;
							st.setInt(1, id);
						}
					} else {
						rs.close();
						throw new DoceException("Такой категории нет");
					}
				} while(++deep<=4);
				throw new DoceException("Такой категории нет. Слишком длинная история замен.");
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new DoceException(
					"Ошибка при обращении к таблице"
					, e);
		}
	}

	public static Vector<DoceContentCategory> getList(Connection c) throws DoceException {
		Vector<DoceContentCategory> ret = new Vector<DoceContentCategory>();
		try {
			Statement st = c
					.createStatement();
			try {
				// Only categories that are not removed.
				ResultSet rs = st.executeQuery("SELECT `ID`,`Name`,`Modified` FROM `Categories` WHERE `Removed` IS NULL;");
				// The do-while needs a current row, so first() guards it; an empty result yields
				// an empty vector.
				if (rs.first())
					do{
						DoceContentCategory dcc = new DoceContentCategory();
						dcc.id=rs.getInt(1);
						dcc.name=rs.getString(2);
						dcc.modified=rs.getTimestamp(3);
						ret.add(dcc);
					} while(rs.next());
				rs.close();
			} finally {
				st.close();
			}
			return ret;
		} catch (SQLException e) {
			throw new DoceException(
					"Ошибка при обращении к таблице"
					, e);
		}
	}
	
	public static Vector<DoceContentCategory> getFullList(Connection c) throws DoceException {
		Vector<DoceContentCategory> ret = new Vector<DoceContentCategory>();
		try {
			Statement st = c
					.createStatement();
			try {
				// Includes removed categories but leaves out any row whose Replaced is set.
				ResultSet rs = st.executeQuery("SELECT `ID`,`Name`,`Modified`,`Removed` FROM `Categories` WHERE `Replaced` IS NULL;");
				if (rs.first())
					do{
						DoceContentCategory dcc = new DoceContentCategory();
						dcc.id=rs.getInt(1);
						dcc.name=rs.getString(2);
						dcc.modified=rs.getTimestamp(3);
						dcc.removed=rs.getTimestamp(4);
						ret.add(dcc);
					} while(rs.next());
				rs.close();
			} finally {
				st.close();
			}
			return ret;
		} catch (SQLException e) {
			throw new DoceException(
					"Ошибка при обращении к таблице"
					, e);
		}
	}

	/**
	 * Throws NumberFormatException when id is not a decimal integer.
	 */
	public static boolean isValid(String id, Vector<DoceContentCategory> list) {
		return isValid(Integer.parseInt(id), list);
	}
	
	/**
	 * False when id is not in the list or the category is removed; with getFullList as the list, a
	 * removed category is found and reported as false.
	 */
	public static boolean isValid(int id, Vector<DoceContentCategory> list) {
		boolean ret = false;
		for(DoceContentCategory dcc:list)  {
			if (dcc.id == id){
				ret = dcc.isValid();
				break;
			}
		}
		return ret;
	}
}
