package org.rentario.jdbc.tables;

import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Table descriptor for "storage"; unlike the other tables here, the database name is given per
 * instance rather than read from Rentario.getDbName().
 */
public class StoragesTable extends AbstractTable {
	private static final String TABLE_NAME = "storage";
	private static final long serialVersionUID = 1L;
	private String dbName;
	public enum ITEMS implements SQLItem {
		ID(TABLE_NAME,"storage_id"),
		OPENED(TABLE_NAME,"storage_opened"),
		CLOSED(TABLE_NAME,"storage_closed"),
		JNDI_NAME(TABLE_NAME,"storage_jndiname"),
		DATABASE_NAME (TABLE_NAME,"storage_database"),
		USER(TABLE_NAME,"storage_user"),
		PASSWORD(TABLE_NAME,"storage_password"),
		/**
		 * ANY maps to "*" so a query can select every column.
		 */
		ANY(TABLE_NAME,"*")
		;
		
		private ITEMS(String t,String f){table=t;name=f;}
		private String table;
		private String name;

		public String getTable() {return table;}
		public String getName() {return name;}
	}
	public StoragesTable(String dbName) {
		this.dbName = dbName;
	}
	@Override
	public String[] getTable() {
		return new String[]{dbName, TABLE_NAME};
	}
}
