/*
 * Describes the mimetype table for the JDBC layer. ITEMS pairs the table name with the id and name
 * columns through the SQLItem getters, and getTable returns the database and table pair.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Таблица типов mime
 */
public class MimetypesTable
        extends AbstractTable
{
    private static final long serialVersionUID = 1L;
    private static final String TABLE_NAME = "mimetype";

    public enum ITEMS implements SQLItem {
        ID("mimetype", "mimetype_id"),
        NAME("mimetype", "mimetype_name"),
        /**
         * ANY holds the SQL wildcard "*" in place of a column name.
         */
        ANY("mimetype", "*");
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
    /**
     * The database part is read from Rentario on every call.
     */
    @Override
    public String[] getTable() {
        return new String[]{Rentario.getDbName(),TABLE_NAME};
    }
}
