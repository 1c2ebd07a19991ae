/*
 * Lists the class_okved columns as ITEMS table and column pairs, using unprefixed column names.
 * These names overlap with class_okato, which adds control_number and additional_info. getTable
 * pairs the current Rentario database with class_okved.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Table class_okved in the database named by Rentario.getDbName().
 */
public class OkvedTable
        extends AbstractTable
{
    private static final long serialVersionUID = 1L;
    private static final String TABLE_NAME = "class_okved";

    public enum ITEMS implements SQLItem {
        ID("class_okved", "id"),
        NAME("class_okved", "name"),
        CODE("class_okved", "code"),
        PARENT_ID("class_okved", "parent_id"),
        PARENT_CODE("class_okved", "parent_code"),
        NODE_COUNT("class_okved", "node_count"),
        /**
         * ANY holds the SQL wildcard "*" rather than a column name.
         */
        ANY("class_okved", "*");
        private String table;
        private String name;
        ITEMS (String t, String n) { table=t; name=n; }
        @Override
        public String getTable() {
            return table;
        }
        @Override
        public String getName() {
            return name;
        }
    };
    @Override
    public String[] getTable() {
        // Returns a fresh array each call, with the database first and the table second.
        return new String[]{Rentario.getDbName(),TABLE_NAME};
    }
}
