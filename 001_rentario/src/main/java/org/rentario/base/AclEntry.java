/*
 * Holds one access-control row for the content item obj_lid: a directory name with an access level
 * and a plain, backed by AclTable. Entries come from load, from the package-level constructors or
 * from fromNode. The setters change them and also stage the column values in the private table.
 * The static update then writes each changed entry, inserting those that have no modified time and
 * updating the rest by the plain they were stored under. toNode and fromNode carry an entry
 * through XML, and delete removes the rows of a content item.
 */
package org.rentario.base;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import org.rentario.DoceException;
import org.rentario.dir.DirName;
import org.rentario.dir.DirNameImp;
import org.rentario.dir.Directory;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.AclTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AclEntry extends DirNameImp {
	private static final long serialVersionUID = -2647221410568831465L;
	private int obj_lid = 0;
	private int plain = 0;
	/**
	 * Plain value as last read or written. update matches the row by it, so a row whose plain has
	 * changed is still found.
	 */
	private int storedPlain = 0;
	private int level = 0;
	/**
	 * Null until the entry is read or written; the static update uses null to choose an insert.
	 */
	private Timestamp modified = null;

	/**
	 * Re-declares the batch and delete preparers so that code in this package can call them on the
	 * private table.
	 */
	private static class LAclTable extends AclTable {
		private static final long serialVersionUID = 1L;

		protected PreparedStatement prepareUpdateBath(PreparedStatement pst)
				throws SQLException, DoceException {
			return super.prepareUpdateBath(pst);
		}

		protected PreparedStatement prepareInsertBath(PreparedStatement pst)
				throws SQLException, DoceException {
			return super.prepareInsertBath(pst);
		}

		protected PreparedStatement prepareDelete() throws SQLException,
				DoceException {
			return super.prepareDelete();
		}
	}

	/**
	 * Holds the staged column values that hasNoUpdates and the prepare calls read.
	 */
	private LAclTable table = new LAclTable();

	private AclEntry(ResultSet rs) throws SQLException {
		super(rs);
		obj_lid = rs.getInt(AclTable.ITEMS.CNT_LID.getName());
		// Both start out equal, so an entry just read from the database counts as unchanged in
		// plain.
		storedPlain = plain = rs.getInt(AclTable.ITEMS.PLAIN.getName());
		level = rs.getInt(AclTable.ITEMS.LEVEL.getName());
		modified = rs.getTimestamp(AclTable.ITEMS.MODIFIED.getName());
	}

	/**
	 * Appends this entry to the insert batch pst, which is null for the first entry, and returns
	 * the statement to pass for the next one.
	 */
	private PreparedStatement insert(PreparedStatement pst) throws SQLException,
			DoceException {
		table.setValue(AclTable.ITEMS.MODIFIED,
				modified = new Timestamp(System.currentTimeMillis()));
		storedPlain = plain;
		return table.prepareInsertBath(pst);
	}

	private PreparedStatement update(PreparedStatement pst) throws SQLException,
			DoceException {
		table.setValue(AclTable.ITEMS.MODIFIED,
				modified = new Timestamp(System.currentTimeMillis()));
		// Matches on storedPlain, not plain, because the stored row still holds the old plain;
		// storedPlain is advanced only after the statement is prepared.
		table.setWhere(Condition.createAnd()
				.addEqual(table, AclTable.ITEMS.CNT_LID, obj_lid)
				.addEqual(table, AclTable.ITEMS.USER_LID, this.getLID())
				.addEqual(table, AclTable.ITEMS.PLAIN, storedPlain));
		PreparedStatement ret = table.prepareUpdateBath(pst);
		storedPlain = plain;
		return ret;
	}

	/**
	 * Creates an unsaved entry: modified stays null, so the static update inserts it.
	 */
	AclEntry(int obj_lid, DirName dirName, int level, int plain) throws DoceException {
		super(dirName);
		table.setValue(AclTable.ITEMS.CNT_LID,
				this.obj_lid = obj_lid);
		table.setValue(AclTable.ITEMS.USER_LID,
				dirName.getLID());
		table.setValue(AclTable.ITEMS.LEVEL,
				this.level = level);
		table.setValue(AclTable.ITEMS.PLAIN,
				this.plain = plain);
	}

	AclEntry(int obj_lid, DirName dirName, int level, int plain, DoceContent doc) throws DoceException {
		super(dirName);
		table.setValue(AclTable.ITEMS.CNT_LID,
				this.obj_lid = obj_lid);
		table.setValue(AclTable.ITEMS.USER_LID,
				dirName.getLID());
		table.setValue(AclTable.ITEMS.LEVEL,
				this.level = level);
		table.setValue(AclTable.ITEMS.PLAIN,
				this.plain = plain);
		// The only difference from the other constructor: the LID of doc is recorded in ADD_LID.
		table.setValue(AclTable.ITEMS.ADD_LID,
				doc.getLID());
	}

	public void setAccessLevel(int level) {
		table.setValue(AclTable.ITEMS.LEVEL,
				this.level = level);
	}

	public int getAccessLevel() {
		return level;
	}

	public void setPlain(DoceACL.PLAINS plain) {
		table.setValue(AclTable.ITEMS.PLAIN,
				this.plain = plain.getId());
	}

	/**
	 * Null when the code matches no PLAINS constant.
	 */
	public DoceACL.PLAINS getPlain() {
		return DoceACL.PLAINS.valueOf(plain);
	}

	public Timestamp getModified() {
		return modified;
	}

	boolean hasNoUpdates() {
		return table.hasNoUpdates();
	}

	/**
	 * Skips unchanged entries. Entries never stored (modified null) are rebound to obj_lid and
	 * inserted; the others are updated by content item, user and the plain they were stored with.
	 * Each entry adds to a shared batch, and inserts run before updates.
	 */
	static void update(Vector<AclEntry> vals, int obj_lid) throws SQLException, DoceException {
		PreparedStatement insert = null;
		PreparedStatement update = null;
		for (AclEntry entry : vals) {
			if (entry.hasNoUpdates()) continue;
			if (entry.getModified() == null) {
				entry.table.setValue(AclTable.ITEMS.CNT_LID,
						entry.obj_lid=obj_lid);
				insert = entry.insert(insert);
			} else {
				update = entry.update(update);
			}
		}
		// Inserts run before updates; the nested finally closes the update statement even if
		// closing the insert statement throws.
		try {
			if (insert != null)
				insert.executeBatch();
			if (update != null)
				update.executeBatch();
		} finally {
			try {
				if (insert != null)
					insert.close();
			} finally {
				if (update != null)
					update.close();
			}
		}
	}

	/**
	 * Reads every row whose CNT_LID equals obj_lid, with USER_LID passed to expand before the
	 * select is prepared; returns an empty vector when no row matches.
	 */
	static Vector<AclEntry> load(int obj_lid) throws SQLException, DoceException {
		AbstractTable select = new AclTable();
		Condition where = Condition.createAnd().addEqual(select, AclTable.ITEMS.CNT_LID, obj_lid);
		select.addToResult(AclTable.ITEMS.ANY, select).setWhere(where);
		expand(select, AclTable.ITEMS.USER_LID);
		final Vector<AclEntry> list = new Vector<AclEntry>();
		PreparedStatement st = select.prepareSelect();
		try {
			ResultSet rs = st.executeQuery();
			while (rs.next())
				list.add(new AclEntry(rs));
			rs.close();
		} finally {
			st.close();
		}
		return list;
	}

	@SuppressWarnings("deprecation")
	public static AclEntry fromNode(int obj_lid, Node node) throws DoceException {
		AclEntry ret = null;
		try {
			// The attributes are decimal, as toNode writes them.
			int level = Integer.parseInt(((Element) node).getAttribute("level"));
			int plain = Integer.parseInt(((Element) node).getAttribute("plain"));
			// Only the first descendant element is read as the directory name; if there is none,
			// or Directory.load gives null, the method returns null.
			NodeList nl = ((Element) node).getElementsByTagName("*");
			if (nl.getLength() > 0) {
				DirName name = Directory.load(nl.item(0), Rentario.getConnection(), Rentario.getCurrentUser());
				if (name != null) {
					ret = new AclEntry(obj_lid, name, level, plain);
					// With storedPlain and modified set, the entry counts as already stored, so
					// update targets the row with this plain instead of inserting one.
					ret.storedPlain = plain;
					// modified is stored as hexadecimal milliseconds, as toNode writes it: 1000 ms
					// is written as 3e8 and read back as 1000.
					ret.modified = new Timestamp(Long.parseLong(((Element) node).getAttribute("modified"), 16));
				}
			}
			return ret;
		} catch (SQLException e) {
			throw new DoceException("", e);
		}
	}

	public Node toNode(Document doc) throws DoceException {
		Element elt = doc.createElement("acl_entry");
		elt.setAttribute("level", Integer.toString(level));
		elt.setAttribute("plain", Integer.toString(plain));
		// modified must be set here, so only loaded or stored entries can be written.
		elt.setAttribute("modified", Long.toHexString(modified.getTime()));
		Element contactElt = (Element) super.toNode(doc);
		elt.appendChild(contactElt);
		return elt;
	}

	@SuppressWarnings("deprecation")
	static void delete(int cnt_lid, Date date) throws SQLException, DoceException {
		LAclTable table = new LAclTable();
		// Without a date every row of the content item is deleted; with a date, only level-0 rows
		// whose MODIFIED is lower than date.
		if (date == null)
			table.getWhere().addEqual(table, AclTable.ITEMS.CNT_LID, cnt_lid);
		else
			table.getWhere().addEqual(table, AclTable.ITEMS.CNT_LID, cnt_lid)
					.addEqual(table, AclTable.ITEMS.LEVEL, 0)
					.addLower(table, AclTable.ITEMS.MODIFIED, date);
		PreparedStatement st = table.prepareDelete();
		try {
			st.executeUpdate();
		} finally {
			st.close();
		}
	}
}
