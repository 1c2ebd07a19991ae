/*
 * Names the corr table and its columns as SQLItem constants; getTable pairs the current
 * Rentario.getDbName() schema with the table name at each call.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

public class DocCorrsTable extends AbstractTable {
	private static final String TABLE_NAME="corr";
	private static final long serialVersionUID = 1L;
	@Override
	public String[] getTable() {
		return new String[] {Rentario.getDbName(), TABLE_NAME};
	}
	/**
	 * Items carry the bare table name only; ANY stands for * rather than a column.
	 */
	public static enum ITEMS implements SQLItem {
		DOC_LID(TABLE_NAME, "corr_doc_lid"),
		CORR_LID(TABLE_NAME, "corr_corr_lid"),
		ORG_LID(TABLE_NAME, "corr_org_lid"),
		RELATION(TABLE_NAME, "corr_relation"),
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
