package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Table attach. Unlike most tables here, it keeps its schema per instance.
 */
public class AttachmentsTable extends AbstractTable {
	private static final String TABLE_NAME="attach";
	private static final long serialVersionUID = 1L;
	@Override
	public String[] getTable() {
		return new String[] {dbName, TABLE_NAME};
	}
	private String dbName;
	/**
	 * The schema is fixed when the object is made, so a later change in Rentario's database name
	 * does not reach this instance.
	 */
	public AttachmentsTable(){
		dbName = Rentario.getDbName();
	}
	/**
	 * Lets the attach table be addressed in a schema other than the default one.
	 */
	public AttachmentsTable(String db){
		dbName = db;
	}
	public static enum ITEMS implements SQLItem {
		LID(TABLE_NAME, "attach_lid"),
		FILE_NAME(TABLE_NAME, "attach_filename"),
		FILE_HASH(TABLE_NAME, "attach_file_hash"),
		STORAGE_ID(TABLE_NAME, "attach_storage_id"),
		ANY(TABLE_NAME, "*"),
		MODIFIED(TABLE_NAME, "attach_modified"),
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
