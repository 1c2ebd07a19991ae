/*
 * Names the dep table and its lid, name, header lid and index columns as SQLItem constants for use
 * in queries.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Table dep. The schema comes from Rentario.getDbName() every time getTable is called.
 */
public class DepartmentsTable extends AbstractTable {
	private static final String TABLE_NAME="dep";
	private static final long serialVersionUID = 1L;
	@Override
	public String[] getTable() {
		return new String[] {Rentario.getDbName(), TABLE_NAME};
	}
	/**
	 * Items carry only the bare table name, dep; the schema comes from the outer getTable. ANY is
	 * * and selects every column.
	 */
	public static enum ITEMS implements SQLItem {
		LID(TABLE_NAME, "dep_lid"),
		NAME(TABLE_NAME, "dep_name"),
		HEADER_LID(TABLE_NAME, "dep_header_lid"),
		ANY(TABLE_NAME,"*"),
		INDEX(TABLE_NAME, "dep_index"),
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
