/*
 * Describes the document listing: number, date, title, author and signer columns, where only
 * number and date are sortable, initially ordered ascending by number.
 */
package org.rentario.portlets.library;

import java.util.ArrayList;

import org.rentario.portal.FolderBean;
import org.rentario.portal.FolderButtons;
import org.rentario.portal.FolderColumnBean;

public class DocumentsBean implements FolderBean {
	private static final long serialVersionUID = 1L;

	/**
	 * @wbp.parser.constructor
	 */
	public DocumentsBean() {

	}

	@Override
	public void setNamePath(String string) {

	}

	@Override
	public ArrayList<FolderColumnBean> getColumns() {
		// Insertion order is the column order handed to the view, so number comes first and signer
		// last.
		ArrayList<FolderColumnBean> ret = new ArrayList<FolderColumnBean>();
		ret.add(new Column("number", true, "Номер", "70px", "contactFormatter"));
		ret.add(new Column("date", true, "Дата", "60px", "dateFormatter"));
		ret.add(new Column("title", false, "Заголовок", "300px", "titleFormatter"));
		ret.add(new Column("author", false, "Автор", "120px", "contactFormatter"));
		ret.add(new Column("signer", false, "Подписал", "120px", "contactFormatter"));
		return ret;
	}

	@Override
	public String getSortedColumn() {
		return "number";
	}

	@Override
	public boolean isSortedDescending() {
		return false;
	}

	/**
	 * Returns null, so this view has no toolbar buttons.
	 */
	@Override
	public ArrayList<FolderButtons> getButtons() {
		return null;
	}
	
	
}
