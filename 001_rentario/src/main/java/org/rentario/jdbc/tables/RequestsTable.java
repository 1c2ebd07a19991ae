/*
 * Maps table request to its five columns through ITEMS, where each constant pairs the table name
 * with its column name. getTable qualifies the table with the session's database name.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Table request: the queue of AdminRequest. A row is pending while COMPLITED is null.
 */
public class RequestsTable extends AbstractTable {
	private static final String TABLE_NAME = "request";
	private static final long serialVersionUID = 1L;
	public enum ITEMS implements SQLItem {
		ID(TABLE_NAME,"request_id"),
		TYPE(TABLE_NAME,"request_type"),
		DATA(TABLE_NAME,"request_data"),
		CREATED(TABLE_NAME,"request_created"),
		COMPLITED(TABLE_NAME,"request_complited")
		;
		
		private ITEMS(String t,String f){table=t;name=f;}
		private String table;
		private String name;

		public String getTable() {return table;}
		public String getName() {return name;}
	}

	@Override
	public String[] getTable() {
		// Returns a new array on each call, with the schema first and then the table.
		return new String[]{Rentario.getDbName(), TABLE_NAME};
	}
}
