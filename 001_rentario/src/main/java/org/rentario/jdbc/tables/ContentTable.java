package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Table cnt. The schema is read from Rentario.getDbName() whenever getTable is called.
 */
public class ContentTable extends AbstractTable {
	private static final String TABLE_NAME="cnt";
	private static final long serialVersionUID = 1L;
	@Override
	public String[] getTable() {
		return new String[] {Rentario.getDbName(), TABLE_NAME};
	}
	public static enum ITEMS implements SQLItem {
		/**
		 * lid and cnt_items also appear literally in MySQL.increaseContentItems, so renaming
		 * either column requires changing that SQL too.
		 */
		LID(TABLE_NAME, "lid"),
		UID(TABLE_NAME, "uid"),
		CLASS_ID(TABLE_NAME, "cnt_class_id"),
		HOME_SITE(TABLE_NAME, "cnt_site_id"),
		UICLASS_ID(TABLE_NAME, "cnt_uiclass_id"),
		MODIFIED(TABLE_NAME, "cnt_modified"),
		MODIFIER_LID(TABLE_NAME, "cnt_modifier_lid"),
		CREATED(TABLE_NAME, "cnt_created"),
		CREATOR_LID(TABLE_NAME, "cnt_creator_lid"),
		DEPARTMENT_LID(TABLE_NAME, "cnt_dep_lid"),
		/**
		 * for document - set relation to before inherited document (0 to not inherited)
		 * for note - parent note (0 if hasn't)
		 * for proposal - proposal's lid for add with modification
		 */
		PARENT_LID(TABLE_NAME, "cnt_parent_lid"),
		/**
		 * container's items actual count
		 */
		ITEM_COUNT(TABLE_NAME, "cnt_items"),
		/**
		 * container's items count after expansion (recursive + excanded)
		 */
		EXPITEM_COUNT(TABLE_NAME, "cnt_expitems"),
		SIZE(TABLE_NAME, "cnt_size"),
		PENDING_REMOVE(TABLE_NAME, "cnt_removed"),
		/**
		 * for use in queries
		 */
		ANY(TABLE_NAME, "*"),
		/**
		 * can read user docs of this department
		 */
		PUBLIC(TABLE_NAME, "cnt_public"),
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
