/*
 * Names the category table and its columns as SQLItem constants for building queries against it.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Table category. getTable reads the schema from Rentario.getDbName() on each call.
 */
public class ContentCategoriesTable extends AbstractTable {
	private static final String TABLE_NAME="category";
	private static final long serialVersionUID = 1L;
	@Override
	public String[] getTable() {
		return new String[] {Rentario.getDbName(), TABLE_NAME};
	}
	/**
	 * Every constant stores TABLE_NAME as its table, so getTable on an item gives the bare name
	 * while the outer getTable also gives the schema. ANY stands for * instead of a column.
	 */
	public static enum ITEMS implements SQLItem {
		ID(TABLE_NAME, "category_id"),
		NAME(TABLE_NAME, "category_name"),
		MODIFIED(TABLE_NAME, "category_modified"),
		REMOVED(TABLE_NAME, "category_removed"),
		REPLACED_BY_ID(TABLE_NAME, "category_replaced"),
		ANY(TABLE_NAME, "*"),
		;
		
		private String table;
		private String name;
		private ITEMS(String t,String f) {
			this.table=t;
			this.name=f;
		}
		@Override
		public String getTable() {
			return table;
		}
		@Override
		public String getName() {
			return name;
		}
	}
}
