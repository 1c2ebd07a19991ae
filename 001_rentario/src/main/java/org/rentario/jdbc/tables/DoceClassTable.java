/*
 * Describes the cclass table for the JDBC layer. Each ITEMS constant pairs the table name with one
 * column name, read through the SQLItem getters, and getTable gives the database and table pair.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Таблица с перечнем типов и подтипов Доке
 */
public class DoceClassTable
        extends AbstractTable
{
    private static final long serialVersionUID = 1L;
    private static final String TABLE_NAME = "cclass";

    public enum ITEMS implements SQLItem {
        ID("cclass", "cclass_id"),
        NAME("cclass", "cclass_name"),
        TITLE("cclass", "cclass_title"),
        /**
         * ANY holds the SQL wildcard "*" in place of a real column name.
         */
        ANY("cclass", "*");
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
