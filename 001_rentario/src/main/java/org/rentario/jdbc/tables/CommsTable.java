/*
 * Names the comm table and its columns as SQLItem constants. getTable pairs the current
 * Rentario.getDbName() schema with the table name on every call, so a changed database name
 * reaches existing instances.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

public class CommsTable extends AbstractTable {
	private static final String TABLE_NAME="comm";
	private static final long serialVersionUID = 1L;
	@Override
	public String[] getTable() {
		return new String[] {Rentario.getDbName(), TABLE_NAME};
	}
	public static enum ITEMS implements SQLItem {
		ID(TABLE_NAME, "comm_id"),
		CONTACT(TABLE_NAME, "comm_contact"),
		COMMENT(TABLE_NAME, "comm_comment"),
		TYPE(TABLE_NAME, "comm_type"),
		ISPRIMARY(TABLE_NAME, "comm_isprimary"),
		ISPUBLIC(TABLE_NAME, "comm_ispublic"),
		ADDRESS(TABLE_NAME, "comm_address"),
		MODIFIED(TABLE_NAME, "comm_modified"),
		ANY(TABLE_NAME, "*"),
		/**
		 * Queries must use the column name exactly as spelled here, comm_ispreffered.
		 */
		ISPREFERRED(TABLE_NAME, "comm_ispreffered"),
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
