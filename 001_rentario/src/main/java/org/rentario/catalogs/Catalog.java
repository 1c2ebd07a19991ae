package org.rentario.catalogs;

import java.util.Vector;

import org.rentario.DoceException;

/**
 * A classifier read from the database: a list or a tree of CatalogItems, with a text filter.
 */
public abstract class Catalog {
	/** Titles of the fields a filter may be applied to. */
	public abstract String[] getFieldsTitles();

	/** The items under the last element of path; an empty path gives the top level. */
	public abstract Vector<CatalogItem> listCatalog(Vector<CatalogItem> path) throws DoceException;

	/** The short list: the top-level items that carry a comment. */
	public Vector<CatalogItem> listCatalog() throws DoceException {
		Vector<CatalogItem> ret = new Vector<CatalogItem>();
		for (CatalogItem item : listCatalog(new Vector<CatalogItem>()))
			if (item.getComment() != null) ret.add(item);
		return ret;
	}

	/** Restricts a later filtered list to the subtree under the last element of path. */
	public abstract void applyFilter(Vector<CatalogItem> path);

	/** Filters the lists by the text in the field with this index of getFieldsTitles. */
	public abstract void applyFilter(int field, String filter);

	/** The item with the id, or null. */
	public abstract CatalogItem getItem(Object id) throws DoceException;
}
