/*
 * Describes the file table in the Rentario database. ITEMS pairs "file" with each column name
 * through the SQLItem getters, and getTable returns the database and table pair.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Таблица файлов
 */
public class FilesTable
        extends AbstractTable
{
    private static final long serialVersionUID = 1L;
    /**
     * StorageFiles uses the same table name, but this class always takes the database from
     * Rentario.getDbName() and lists different columns.
     */
    private static final String TABLE_NAME = "file";

    public enum ITEMS implements SQLItem {
        HASH("file", "file_hash"),
        SIZE("file", "file_size"),
        MIMETYPE_ID("file", "file_mimetype_id"),
        STORAGE_ID("file", "file_storage_id"),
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

    @Override
    public String[] getTable() {
        return new String[]{Rentario.getDbName(),TABLE_NAME};
    }
}
