/*
 * Describes the data table for the JDBC layer. Unlike the tables bound to Rentario, getTable
 * returns the database name kept by the constructor, so each instance names one database for its
 * whole life.
 */
package org.rentario.jdbc.tables;

import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Таблица данных в базе, имя которой задаётся при создании
 */
public class StorageData
        extends AbstractTable
{
    private static final long serialVersionUID = 1L;
    private static final String TABLE_NAME = "data";
    /**
     * Only the constructor assigns this field, and getTable reads it.
     */
    private String dbName;

    public enum ITEMS implements SQLItem {
        LID("data", "data_lid"),
        STORAGE_ID("data", "data_storage_id"),
        DATA("data", "data_data"),
        ANY("data", "*"),
        MODIFIED("data", "data_modified");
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
     * The name is stored as given, with no check; a null here becomes the first element of
     * getTable's array.
     */
    public StorageData(String db)
    {
        dbName=db;
    }

    @Override
    public String[] getTable() {
        return new String[]{dbName,TABLE_NAME};
    }
}
