/*
 * Tree node for one row of OkvedTable, built the same way as OkatoItem: prepareStatement selects
 * rows by id or code, by parent and by search text, the constructor maps one row, and getPath
 * loads the ancestors once with a union select. Unlike OkatoItem, only leaf rows can be selected,
 * and the comment is the item's own code.
 */
package org.rentario.catalogs;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.rentario.DoceException;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.UnionSelect;
import org.rentario.jdbc.tables.OkatoTable;
import org.rentario.jdbc.tables.OkvedTable;

public class OkvedItem extends CatalogItem {
	private int row_id;
	private int parent_id;
	private String parent_code;

	/**
	 * Id wins over code and parent id over parent code; pcode "null" selects rows whose parent
	 * code is null. Example: (null, 5, null, null, null) lists the children of row 5.
	 */
	protected static PreparedStatement prepareStatement(Integer id, Integer pid, String cid, String pcode, String filter_text) throws SQLException, DoceException {
		AbstractTable sel = new OkvedTable();
		sel.addToResult(OkvedTable.ITEMS.ANY, sel);
		if (id != null) {
			sel.getWhere().addEqual(sel, OkvedTable.ITEMS.ID, id);
		} else if (cid != null) {
			sel.getWhere().addEqual(sel, OkvedTable.ITEMS.CODE, cid);
		} 
		if (pid != null) {
			sel.getWhere().addEqual(sel, OkvedTable.ITEMS.PARENT_ID, pid);
		} else if (pcode != null) {
			if (pcode.equals("null"))
				sel.getWhere().addIsNull(sel, OkvedTable.ITEMS.PARENT_CODE);
			else
				sel.getWhere().addEqual(sel, OkvedTable.ITEMS.PARENT_CODE, pcode);
		}
		if (filter_text != null) {
			sel.getWhere().add(Condition.createOr().addLike(sel, OkatoTable.ITEMS.NAME, "%" + filter_text + "%").addLike(sel, OkatoTable.ITEMS.CODE, filter_text + "%"));
		}
		return sel.prepareSelect();
	}

	protected OkvedItem(ResultSet rs, Vector<CatalogItem> path) throws SQLException {
		row_id = rs.getInt("id");
		parent_id = rs.getInt("parent_id");
		parent_code = rs.getString("parent_code");
		int resp = rs.getInt("node_count");
		super.setId(rs.getString("code"));
		super.setValue(rs.getString("name"));
		super.setExpandable(resp > 0);
		// A row with children can be expanded but not chosen; a leaf (node_count 0) can be chosen
		// but not expanded.
		super.setSelectable(resp == 0);
		if (path != null)
			this.path.addAll(path);
	}

	Vector<CatalogItem> path = new Vector<CatalogItem>();

	@Override
	public Vector<CatalogItem> getPath() throws DoceException {
		// Only an item with a parent code and no cached ancestors queries; an empty result leaves
		// path empty, so the next call queries again.
		if (parent_code != null && path.isEmpty()) {
			OkvedTable okved = new OkvedTable();
			// The direct parent is found by parent_id. Example: parent_code "01.1" then adds a
			// select for code "01", and the loop stops because that code has no dot.
			UnionSelect sel = new UnionSelect().add(okved.addToResult(OkvedTable.ITEMS.ANY, okved).setWhere(Condition.createAnd().addEqual(okved, OkvedTable.ITEMS.ID, parent_id)));
			String pcode = parent_code;
			int row;
			// one select per ancestor code, cut at each '.'
			while ((row = pcode.lastIndexOf('.')) > 0) {
				pcode = pcode.substring(0, row);
				okved = new OkvedTable();
				sel.add(okved.addToResult(OkvedTable.ITEMS.ANY, okved).setWhere(Condition.createAnd().addEqual(okved, OkvedTable.ITEMS.CODE, pcode)));
			}
			try {
				PreparedStatement ps = sel.prepareSelect();
				try {
					ResultSet rs = ps.executeQuery();
					while (rs.next()) {
						// Each ancestor loads its own path when asked for it.
						path.add(new OkvedItem(rs, null));
					}
					rs.close();
				} finally {
					ps.close();
				}
			} catch (Exception e) {
				throw new DoceException("can't read OkvedItem.path", e);
			}
		}
		return path;
	}

	protected int getRowId() {
		return row_id;
	}

	protected int getParentRowId() {
		return parent_id;
	}

	/**
	 * The code, read back from the id, serves as the comment.
	 */
	@Override
	public String getComment() {
		return (String) this.getId();
	}

	@Override
	protected void setComment(String comment) {
	}

}
