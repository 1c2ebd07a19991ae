/*
 * Describes the category listing for a folder view: four columns for title, author, last modifier
 * and modification date, with only title and date sortable.
 */
package org.rentario.portlets.library;

import java.util.ArrayList;

import org.rentario.portal.FolderBean;
import org.rentario.portal.FolderButtons;
import org.rentario.portal.FolderColumnBean;

public class CategoryBean implements FolderBean {
	private static final long serialVersionUID = 1L;

	/**
	 * @wbp.parser.constructor
	 */
	public CategoryBean() {

	}

	@Override
	public void setNamePath(String string) {

	}

	@Override
	public ArrayList<FolderColumnBean> getColumns() {
		ArrayList<FolderColumnBean> ret = new ArrayList<FolderColumnBean>();
		ret.add(new Column("title", true, "Заголовок", "300px", "titleFormatter"));
		ret.add(new Column("author", false, "Автор", "120px", "contactFormatter"));
		ret.add(new Column("modifier", false, "Изменил", "120px", "contactFormatter"));
		ret.add(new Column("modified", true, "Дата изменения", "120px", "dateFormatter"));
		return ret;
	}

	/**
	 * The initial sort uses the "id" field, which is not one of the displayed columns.
	 */
	@Override
	public String getSortedColumn() {
		return "id";
	}

	@Override
	public boolean isSortedDescending() {
		return false;
	}

	/**
	 * Returns null instead of a list, so this view offers no toolbar buttons.
	 */
	@Override
	public ArrayList<FolderButtons> getButtons() {
		return null;
	}
	
	
}
