package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Table assistant. getTable returns the current schema from Rentario.getDbName() and the table name.
 */
public class AssistantsTable extends AbstractTable {
	private static final String TABLE_NAME="assistant";
	private static final long serialVersionUID = 1L;
	@Override
	public String[] getTable() {
		return new String[] {Rentario.getDbName(), TABLE_NAME};
	}
	/**
	 * The column strings are used as given and must match the schema's column names exactly.
	 */
	public static enum ITEMS implements SQLItem {
		/**
		 * user who can have assistants
		 */
		MANAGER_LID(TABLE_NAME, "assistant_lid"),
		/**
		 * user who is assistant
		 */
		ASSISTANT_LID(TABLE_NAME, "assistant_usr_lid"),
		/**
		 * type of assistance (1=full access, 2=read only(NOT HERRITED RIGHTS), 4=+create docs, 8=+submit docs, 16=+modify content)
		 */
		TYPE(TABLE_NAME, "assistant_assisttype"),
		/**
		 * change timestamp
		 */
		MODIFIED(TABLE_NAME, "assistant_modified"),
		VALID_TO(TABLE_NAME, "assistant_validto"),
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
