/*
 * Names the day table and its calendar, date, modified and category columns as SQLItem constants
 * for query building.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Table day. getTable reads the schema from Rentario.getDbName() on each call.
 */
public class DayTable extends AbstractTable {
	private static final String TABLE_NAME="day";
	private static final long serialVersionUID = 1L;
	@Override
	public String[] getTable() {
		return new String[] {Rentario.getDbName(), TABLE_NAME};
	}
	/**
	 * Each constant's getTable gives only the bare table name, day, while the outer getTable adds
	 * the schema. ANY stands for * rather than a column.
	 */
	public static enum ITEMS implements SQLItem {
		CALENDAR(TABLE_NAME, "day_calendar_id"),
		DATE(TABLE_NAME, "day_date"),
		MODIFIED(TABLE_NAME, "day_modified"),
		CATEGORY(TABLE_NAME, "day_category"),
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
