package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Table arch. The schema is read from Rentario.getDbName() each time getTable is called.
 */
public class ArchTable extends AbstractTable {
	private static final String TABLE_NAME="arch";
	private static final long serialVersionUID = 1L;
	@Override
	public String[] getTable() {
		return new String[] {Rentario.getDbName(), TABLE_NAME};
	}
	public static enum ITEMS implements SQLItem {
		/**
		 * Each constant pairs the table name with a column name. The text must match the schema
		 * exactly.
		 */
		LID(TABLE_NAME, "arch_lid"),
		/**
		 * open date of period (in epoch)
		 */
		OPENED(TABLE_NAME, "arch_opened"),
		/**
		 * last performed action date (in epoch)
		 */
		CLOSED(TABLE_NAME, "arch_closed"),
		/**
		 * last performed action timeunit (0-millisec,1-sec,..,8-year)
		 */
		PERIOD(TABLE_NAME, "arch_period"),
		/**
		 * last action timespan in timeunit
		 */
		TTL(TABLE_NAME, "arch_ttl"),
		MODIFIED(TABLE_NAME, "arch_modified"),
		/**
		 * for use in queries
		 */
		ANY(TABLE_NAME, "*"),
		/**
		 * for use in indices
		 */
		INDEX(TABLE_NAME, "arch_index"),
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
