/*
 * Plain value holder for one list column's field, label, width, formatter name and sort flag, all
 * filled once through the constructor.
 */
package org.rentario.portlets.library;

import org.rentario.portal.FolderColumnBean;

public class Column implements FolderColumnBean {
	private static final long serialVersionUID = 1L;
	String field;
	String name;
	String width;
	String fmt;
	boolean sortable = false;

	/**
	 * The argument order is field, sort flag, label, width, formatter, so the flag comes second
	 * even though its field is declared last.
	 */
	Column(String field, boolean sort, String name, String width, String fmt) {
		this.field = field;
		sortable = sort;
		this.name = name;
		this.width = width;
		this.fmt = fmt;
	}

	@Override
	public String getField() {
		return field;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getWidth() {
		return width;
	}

	@Override
	public String getFormater() {
		return fmt;
	}

	@Override
	public boolean isSortable() {
		return sortable;
	}
}
