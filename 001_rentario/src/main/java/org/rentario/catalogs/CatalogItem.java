package org.rentario.catalogs;

import java.io.Serializable;
import java.util.Vector;

import org.rentario.DoceException;

/**
 * One entry of a Catalog: its id (the code), the text shown, and whether a picker may select or
 * open it.
 */
public abstract class CatalogItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private Object id;
	private String value;
	private boolean selectable;
	private boolean expandable;

	public Object getId() {
		return id;
	}

	protected void setId(Object id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	protected void setValue(String value) {
		this.value = value;
	}

	public boolean isSelectable() {
		return selectable;
	}

	protected void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public boolean isExpandable() {
		return expandable;
	}

	protected void setExpandable(boolean expandable) {
		this.expandable = expandable;
	}

	/** The ancestors of the item. */
	public abstract Vector<CatalogItem> getPath() throws DoceException;

	public abstract String getComment();

	protected abstract void setComment(String comment);
}
