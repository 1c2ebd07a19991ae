/*
 * Lists and looks up classifier rows through statements a subclass prepares, turning each row into
 * an item with newItem. The two applyFilter methods only record state, which every later
 * listCatalog call reads to pick its query. getItem looks up one row by code and ignores that
 * state.
 */
package org.rentario.catalogs;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.rentario.DoceException;

/**
 * A classifier kept as a tree of rows (class_okato, class_okved). A filter matches a name substring
 * or a code prefix; with no path it searches the whole catalog, or the children of the subtree set
 * by applyFilter(path).
 */
abstract class ClassifierCatalog extends Catalog {
	/**
	 * Both stay in force until changed; null means no text filter and, for subtree, the whole
	 * catalog.
	 */
	private String filter_text = null;
	private Integer subtree = null;

	protected abstract PreparedStatement prepareStatement(Integer id, Integer pid, String cid, String pcode, String filter_text) throws SQLException, DoceException;

	protected abstract CatalogItem newItem(ResultSet rs, Vector<CatalogItem> path) throws SQLException;

	protected abstract int getRowId(CatalogItem item);

	@Override
	public String[] getFieldsTitles() {
		return new String[] { "Наименование или код" };
	}

	@Override
	public Vector<CatalogItem> listCatalog(Vector<CatalogItem> path) throws DoceException {
		Vector<CatalogItem> ret = new Vector<CatalogItem>();
		boolean root = path == null || path.isEmpty();
		try {
			PreparedStatement ps;
			// A non-empty path lists the children of its last item (text-filtered when filter_text
			// is set); a root call with a filter searches under subtree; otherwise the string
			// "null" is passed as pcode.
			if (!root)
				ps = prepareStatement(null, getRowId(path.lastElement()), null, null, filter_text);
			else if (filter_text != null)
				ps = prepareStatement(null, subtree, null, null, filter_text);
			else
				ps = prepareStatement(null, null, null, "null", null);
			try {
				ResultSet rs = ps.executeQuery();
				while (rs.next())
					ret.add(newItem(rs, root ? null : path));
				rs.close();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new DoceException("", e);
		}
		return ret;
	}

	@Override
	public void applyFilter(Vector<CatalogItem> path) {
		subtree = (path == null || path.isEmpty()) ? null : getRowId(path.lastElement());
	}

	@Override
	public void applyFilter(int field, String filter) {
		filter_text = filter;
	}

	/** id is the code. */
	@Override
	public CatalogItem getItem(Object id) throws DoceException {
		CatalogItem ret = null;
		try {
			// The id must be a String, or the cast throws ClassCastException.
			PreparedStatement ps = prepareStatement(null, null, (String) id, null, null);
			try {
				ResultSet rs = ps.executeQuery();
				// Only the first row is used; no row leaves the result null.
				if (rs.next()) ret = newItem(rs, null);
				rs.close();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new DoceException("", e);
		}
		return ret;
	}
}
