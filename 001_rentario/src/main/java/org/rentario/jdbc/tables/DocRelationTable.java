/*
 * Names the docrel table, with its doc lid, related lid, relation and modified columns, as SQLItem
 * constants for building queries.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Table docrel. The schema is read from Rentario.getDbName() each time getTable runs.
 */
public class DocRelationTable extends AbstractTable {
	private static final String TABLE_NAME="docrel";
	private static final long serialVersionUID = 1L;
	@Override
	public String[] getTable() {
		return new String[] {Rentario.getDbName(), TABLE_NAME};
	}
	/**
	 * Each constant's getTable returns just docrel, without the schema that the outer getTable
	 * adds. ANY is * for selecting every column.
	 */
	public static enum ITEMS implements SQLItem {
		DOC_LID(TABLE_NAME, "docrel_doc_lid"),
		RELATEDTO_LID(TABLE_NAME, "docrel_relatedto_lid"),
		RELATION(TABLE_NAME, "docrel_relation"),
		MODIFIED(TABLE_NAME, "docrel_modified"),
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
