/*
 * Names the calendar table and its columns as SQLItem constants, so queries refer to calendar_id,
 * calendar_name and the rest through enum values rather than raw strings.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Table calendar. The schema comes from Rentario.getDbName() on each getTable call.
 */
public class CalendarTable extends AbstractTable {
	private static final String TABLE_NAME="calendar";
	private static final long serialVersionUID = 1L;
	@Override
	public String[] getTable() {
		return new String[] {Rentario.getDbName(), TABLE_NAME};
	}
	/**
	 * Each constant's getTable returns the bare table name without the schema, unlike the outer
	 * getTable.
	 */
	public static enum ITEMS implements SQLItem {
		ID(TABLE_NAME, "calendar_id"),
		NAME(TABLE_NAME, "calendar_name"),
		MODIFIED(TABLE_NAME, "calendar_modified"),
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
