/*
 * Lists the class_okato columns as ITEMS constants, each a table and column name pair. Unlike most
 * tables here, the column names carry no table prefix. Several of them, such as id, name, code,
 * parent_id, parent_code and node_count, also appear in class_okved, so only the table part of a
 * constant tells them apart.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Table class_okato in the database named by Rentario.getDbName().
 */
public class OkatoTable
        extends AbstractTable
{
    private static final long serialVersionUID = 1L;
    private static final String TABLE_NAME = "class_okato";

    public enum ITEMS implements SQLItem {
        ID("class_okato", "id"),
        NAME("class_okato", "name"),
        CODE("class_okato", "code"),
        CONROL_NUMBER("class_okato", "control_number"),
        PARENT_ID("class_okato", "parent_id"),
        PARENT_CODE("class_okato", "parent_code"),
        NODE_COUNT("class_okato", "node_count"),
        INFO("class_okato", "additional_info"),
        /**
         * ANY holds the SQL wildcard "*" in place of a column name.
         */
        ANY("class_okato", "*");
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
        // Returns a new array on each call, with the database name read from Rentario.
        return new String[]{Rentario.getDbName(),TABLE_NAME};
    }
}
