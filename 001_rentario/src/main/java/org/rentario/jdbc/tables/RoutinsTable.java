/*
 * Describes the routin table for the JDBC layer. ITEMS pairs "routin" with each column name
 * through the SQLItem getters, and getTable returns the database and table pair.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Таблица Задач
 */
public class RoutinsTable
        extends AbstractTable
{
    private static final long serialVersionUID = 1L;
    private static final String TABLE_NAME = "routin";

    public enum ITEMS implements SQLItem {
        ID("routin", "routin_id"),
        TEMPLATE_LID("routin", "routin_template_lid"),
        PREVIOUSE_ROUTIN_ID("routin", "routin_prev_id"),
        /**
         * UID and DATA are declared after ANY, so the real columns are not contiguous in values().
         */
        ANY("routin", "*"),
        UID("routin", "routin_uid"),
        DATA("routin", "routin_data");
        private String table;
        private String name;
        /**
         * Only this constructor assigns table and name; the getters return them as stored.
         */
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
     * The database part follows Rentario.getDbName() at each call.
     */
    @Override
    public String[] getTable() {
        return new String[]{Rentario.getDbName(),TABLE_NAME};
    }
}
