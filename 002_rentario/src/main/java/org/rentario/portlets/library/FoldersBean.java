/*
 * Describes the folder listing: the same four columns as the category view, sorted ascending by
 * title, plus a toolbar of four buttons whose parameter maps feed Library's action handling.
 */
package org.rentario.portlets.library;

import java.util.ArrayList;
import java.util.HashMap;

import org.rentario.portal.FolderBean;
import org.rentario.portal.FolderButtons;
import org.rentario.portal.FolderColumnBean;

public class FoldersBean implements FolderBean {
	private static final long serialVersionUID = 1L;

	/**
	 * @wbp.parser.constructor
	 */
	public FoldersBean() {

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

	@Override
	public String getSortedColumn() {
		return "title";
	}

	@Override
	public boolean isSortedDescending() {
		return false;
	}

	@Override
	public ArrayList<FolderButtons> getButtons() {
		// A fresh map per button keeps each button's parameters separate; reusing one map would
		// leave every button with the last action put into it.
		ArrayList<FolderButtons> ret = new ArrayList<FolderButtons>();
		HashMap<String, String> map = new HashMap<String, String>();
		// Enum toString yields the constant name, such as CREATE_FOLDER, which Library parses back
		// with valueOf.
		map.put("action", Library.ACTIONS.CREATE_FOLDER.toString());
		ret.add(new Button("", "создать папку", map));
		map = new HashMap<String, String>();
		map.put("action", Library.ACTIONS.CREATE_FILE.toString());
		ret.add(new Button("", "создать файл", map));
		map = new HashMap<String, String>();
		map.put("action", Library.ACTIONS.CREATE_LINK.toString());
		ret.add(new Button("", "создать ссылку", map));
		// This button's map has no action entry, so a request built from it gives Library a null
		// action and fires no event.
		map = new HashMap<String, String>();
		ret.add(new Button("", "вставить из буфера", map));
		return ret;
	}
	
	
}
