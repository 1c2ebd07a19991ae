/*
 * Names the data table and its columns as SQLItem constants, with getTable returning the schema
 * captured in dbName.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

public class DataTable extends AbstractTable {
	private static final String TABLE_NAME="data";
	private static final long serialVersionUID = 1L;
	@Override
	public String[] getTable() {
		return new String[] {dbName, TABLE_NAME};
	}
	public static enum ITEMS implements SQLItem {
		LID(TABLE_NAME, "data_lid"),
		STORAGE_ID(TABLE_NAME, "data_storage_id"),
		DATA(TABLE_NAME, "data_data"),
		ANY(TABLE_NAME, "*"),
		MODIFIED(TABLE_NAME, "data_modified"),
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

	/**
	 * Set once as each instance is built, so a later change to Rentario.getDbName() does not reach
	 * existing instances.
	 */
	private String dbName=Rentario.getDbName();
}
