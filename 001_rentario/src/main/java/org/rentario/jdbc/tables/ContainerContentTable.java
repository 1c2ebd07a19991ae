/*
 * Names the content table and its columns as SQLItem constants, with the schema taken from
 * Rentario.getDbName() at each getTable call.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

public class ContainerContentTable extends AbstractTable {
	private static final String TABLE_NAME="content";
	private static final long serialVersionUID = 1L;
	@Override
	public String[] getTable() {
		return new String[] {Rentario.getDbName(),TABLE_NAME};
	}
	/**
	 * MySQL.prepareSetCategoryStatement writes to the same columns, inserting or updating
	 * container lid, content lid, category id and modified time in this table.
	 */
	public static enum ITEMS implements SQLItem {
		CONTAINER_LID(TABLE_NAME, "content_container_lid"),
		CONTENT_LID(TABLE_NAME, "content_content_lid"),
		CATEGORY_ID(TABLE_NAME, "content_category_id"),
		MODIFIED(TABLE_NAME, "content_modified"),
		RENDING_REMOVE(TABLE_NAME, "content_remove"),
		ANY(TABLE_NAME,"*"),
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
