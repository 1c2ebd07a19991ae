/*
 * Names the "subj" table and its columns as SQLItem constants, each tied to the table name, with
 * ANY standing for "*"; getTable pairs the database name from Rentario.getDbName() with the table
 * name.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

public class SubjectsTable extends AbstractTable {
	private static final String TABLE_NAME = "subj";
	private static final long serialVersionUID = 1L;
	public enum ITEMS implements SQLItem {
		LID(TABLE_NAME,"subj_lid"),
		TITLE(TABLE_NAME,"subj_title"),
		COMMENT(TABLE_NAME,"subj_comment"),
		URL(TABLE_NAME,"subj_url"),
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
