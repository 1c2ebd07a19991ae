/*
 * Binds the tree-classifier logic of ClassifierCatalog to OKVED rows: statement building, item
 * creation and row-id lookup are all delegated to OkvedItem, so listing, filtering and code lookup
 * follow the base class.
 */
package org.rentario.catalogs;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.rentario.DoceException;

/**
 * The OKVED classifier (kinds of economic activity).
 */
public class Okved extends ClassifierCatalog {
	@Override
	protected PreparedStatement prepareStatement(Integer id, Integer pid, String cid, String pcode, String filter_text) throws SQLException, DoceException {
		return OkvedItem.prepareStatement(id, pid, cid, pcode, filter_text);
	}

	@Override
	protected CatalogItem newItem(ResultSet rs, Vector<CatalogItem> path) throws SQLException {
		return new OkvedItem(rs, path);
	}

	@Override
	protected int getRowId(CatalogItem item) {
		// The cast holds for items this catalog built in newItem.
		return ((OkvedItem) item).getRowId();
	}
}
