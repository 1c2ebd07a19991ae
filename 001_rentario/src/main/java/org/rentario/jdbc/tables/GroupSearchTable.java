/*
 * Lists the grname columns as ITEMS constants. Each constant is a table and column name pair read
 * through the SQLItem getters, for use with the AbstractTable base.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Table grname in the database named by Rentario.getDbName().
 */
public class GroupSearchTable
        extends AbstractTable
{
    private static final long serialVersionUID = 1L;
    private static final String TABLE_NAME = "grname";

    public enum ITEMS implements SQLItem {
        LID("grname", "grname_lid"),
        HASH("grname", "grname_md5"),
        ANY("grname", "*");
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
        // Builds a new two-element array on every call, with the database first and the table
        // second.
        return new String[]{Rentario.getDbName(),TABLE_NAME};
    }
}
