/*
 * Names the const table with its const_var and const_val columns as SQLItem constants; getTable
 * reads the schema from Rentario.getDbName() on each call.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

public class ConstantTable extends AbstractTable {
	private static final String TABLE_NAME="const";
	private static final long serialVersionUID = 1L;
	@Override
	public String[] getTable() {
		return new String[] {Rentario.getDbName(), TABLE_NAME};
	}
	public static enum ITEMS implements SQLItem {
		VARIABLE(TABLE_NAME, "const_var"),
		VALUE(TABLE_NAME, "const_val"),
		/**
		 * ANY holds * for selecting every column rather than naming a real one.
		 */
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
