/*
 * Describes a file table in a database named at construction. It shares the table name "file" with
 * FilesTable but has a different column set and does not look up Rentario. getTable pairs the
 * stored database name with file.
 */
package org.rentario.jdbc.tables;

import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Таблица файлов в базе, имя которой задаётся при создании
 */
public class StorageFiles
        extends AbstractTable
{
    private static final long serialVersionUID = 1L;
    private static final String TABLE_NAME = "file";
    /**
     * Only the constructor assigns this field, and getTable reads it.
     */
    private String dbName;

    public enum ITEMS implements SQLItem {
        HASH("file", "file_hash"),
        TEXT("file", "file_text"),
        DATA("file", "file_data"),
        ANY("file", "*");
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
     * The name is kept exactly as passed, with no check, so null or empty values reach getTable as
     * they are.
     */
    public StorageFiles(String db)
    {
        dbName=db;
    }
    @Override
    public String[] getTable() {
        return new String[]{dbName,TABLE_NAME};
    }
}
