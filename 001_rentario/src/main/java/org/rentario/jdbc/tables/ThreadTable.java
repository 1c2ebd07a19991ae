/*
 * Names the "thread" table, which AbstractProcessThread uses to keep one row per thread title:
 * NAME is the key it matches on, LASTRUN and SUCCESS hold the timestamps it writes, and getTable
 * pairs Rentario.getDbName() with the table name.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

public class ThreadTable extends AbstractTable {
	private static final String TABLE_NAME = "thread";
	private static final long serialVersionUID = 1L;
	public enum ITEMS implements SQLItem {
		NAME ( TABLE_NAME,"thread_name"),
		LASTRUN ( TABLE_NAME,"thread_lastrun"),
		SUCCESS ( TABLE_NAME,"thread_success"),
		DATA ( TABLE_NAME,"thread_data"),
		ANY(TABLE_NAME,"*")
		;
		
		private ITEMS(String t,String f){table=t;name=f;}
		private String table;
		private String name;

		public String getTable() {return table;}
		public String getName() {return name;}
	}

	@Override
	public String[] getTable() {
		return new String[]{Rentario.getDbName(), TABLE_NAME};
	}
}
