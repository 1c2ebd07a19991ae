/*
 * Describes routexec, whose two columns pair a user id with a routin id. ITEMS exposes them as
 * table and column pairs through the SQLItem getters. getTable pairs the current Rentario database
 * with routexec on each call.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Table routexec in the database named by Rentario.getDbName().
 */
public class RoutinExecutorsTable
        extends AbstractTable
{
    private static final long serialVersionUID = 1L;
    private static final String TABLE_NAME = "routexec";

    public enum ITEMS implements SQLItem {
        USER_LID("routexec", "routexec_usr_id"),
        ROUTIN_ID("routexec", "routexec_routin_id"),
        /**
         * ANY holds the SQL wildcard "*" in place of a column name.
         */
        ANY("routexec", "*");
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
        return new String[]{Rentario.getDbName(),TABLE_NAME};
    }
}
