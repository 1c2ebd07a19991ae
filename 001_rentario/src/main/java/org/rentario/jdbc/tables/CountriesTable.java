/*
 * Names the country table and its id, name, code2, code3 and pref columns as SQLItem constants;
 * getTable takes the schema from Rentario.getDbName() on each call.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

public class CountriesTable extends AbstractTable {
	private static final long serialVersionUID = 1L;
	private static final String TABLE_NAME="country";
	@Override
	public String[] getTable() {
		return new String[] {Rentario.getDbName(), TABLE_NAME};
	}
	public static enum ITEMS implements SQLItem {
		ID(TABLE_NAME, "country_id"),
		NAME(TABLE_NAME, "country_name"),
		CODE2(TABLE_NAME, "country_code2"),
		CODE3(TABLE_NAME, "country_code3"),
		PREF(TABLE_NAME, "country_pref"),
		/**
		 * ANY is * and selects every column rather than naming one.
		 */
		ANY(TABLE_NAME, "*"),
		;

		private String table;
		private String name;

		private ITEMS(String t, String f) {
			this.table = t;
			this.name = f;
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
