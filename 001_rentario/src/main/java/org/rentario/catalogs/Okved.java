package org.rentario.catalogs;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.rentario.DoceException;

/**
 * The OKVED classifier (kinds of economic activity). A filter matches a name substring
 * or a code prefix; with no path it searches the whole catalog, or the children of the subtree set
 * by applyFilter(path).
 */
public class Okved extends Catalog {
	private String filter_text = null;
	private Integer subtree = null;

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
			if (!root)
				ps = OkvedItem.prepareStatement(null, ((OkvedItem) path.lastElement()).getRowId(), null, null, filter_text);
			else if (filter_text != null)
				ps = OkvedItem.prepareStatement(null, subtree, null, null, filter_text);
			else
				ps = OkvedItem.prepareStatement(null, null, null, "null", null);
			try {
				ResultSet rs = ps.executeQuery();
				while (rs.next())
					ret.add(new OkvedItem(rs, root ? null : path));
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
		subtree = (path == null || path.isEmpty()) ? null : ((OkvedItem) path.lastElement()).getRowId();
	}

	/** The field index is ignored, because only one filter field exists. */
	@Override
	public void applyFilter(int field, String filter) {
		filter_text = filter;
	}

	/** id is the code. */
	@Override
	public CatalogItem getItem(Object id) throws DoceException {
		CatalogItem ret = null;
		try {
			PreparedStatement ps = OkvedItem.prepareStatement(null, null, (String) id, null, null);
			try {
				ResultSet rs = ps.executeQuery();
				if (rs.next()) ret = new OkvedItem(rs, null);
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
