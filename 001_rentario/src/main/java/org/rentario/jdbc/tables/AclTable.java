package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Table acl. getTable pairs the schema, read from Rentario.getDbName() on every call, with the table
 * name.
 */
public class AclTable extends AbstractTable {
	private static final String TABLE_NAME="acl";
	private static final long serialVersionUID = 1L;
	@Override
	public String[] getTable() {
		return new String[] {Rentario.getDbName(),TABLE_NAME};
	}
	public static enum ITEMS implements SQLItem {
		CNT_LID(TABLE_NAME, "acl_cnt_lid"),
		ADD_LID(TABLE_NAME, "acl_add_lid"),
		USER_LID(TABLE_NAME, "acl_usr_lid"),
		LEVEL(TABLE_NAME, "acl_level"),
		/**
		 * ANY holds the "*" wildcard, which MySQLField leaves unquoted.
		 */
		ANY(TABLE_NAME, "*"),
		MODIFIED(TABLE_NAME, "acl_modified"),
		/**
		 * Row content in base64 (for flat acl)
		 */
		PLAIN(TABLE_NAME, "acl_plain"),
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
