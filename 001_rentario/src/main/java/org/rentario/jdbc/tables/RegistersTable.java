/*
 * Describes the reg table for the JDBC layer. Each ITEMS constant pairs "reg" with one column name
 * through the SQLItem getters, and getTable returns the database and table pair.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Таблица журналов регистрации документов
 */
public class RegistersTable
        extends AbstractTable
{
    private static final long serialVersionUID = 1L;
    private static final String TABLE_NAME = "reg";

    public enum ITEMS implements SQLItem {
        LID("reg", "reg_lid"),
        TOPIC("reg", "reg_topic"),
        FORMAT("reg", "reg_format"),
        CATEGORY("reg", "reg_category"),
        ISTEMPLATE("reg", "reg_istemplate"),
        CREATED("reg", "reg_created"),
        CLOSED("reg", "reg_closed"),
        START_NUMBER("reg", "reg_startfrom"),
        /**
         * ANY carries the SQL wildcard "*" rather than a column name.
         */
        ANY("reg", "*"),
        /**
         * Declared after ANY, so ANY is not the last constant in values().
         */
        REGISTRATOR("reg", "reg_manager");
        private String table;
        private String name;
        /**
         * Only this constructor sets table and name, so each pair is fixed for the constant's
         * life.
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
     * Returns a new {database, table} array. The database comes from Rentario.getDbName() at call
     * time.
     */
    @Override
    public String[] getTable() {
        return new String[]{Rentario.getDbName(),TABLE_NAME};
    }
}
