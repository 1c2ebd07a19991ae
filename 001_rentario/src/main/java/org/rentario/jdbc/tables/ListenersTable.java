/*
 * Describes the listener table for the JDBC layer. ITEMS gives its columns, each constant pairing
 * "listener" with one column name. getTable gives the database and table pair consumed through the
 * AbstractTable base.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Таблица подписчиков на обновления состояния документа
 */
public class ListenersTable
        extends AbstractTable
{
    private static final long serialVersionUID = 1L;
    private static final String TABLE_NAME = "listener";

    public enum ITEMS implements SQLItem {
        OBJ_LID("listener", "listener_obj_lid"),
        REQUESTOR_LID("listener", "listener_requestor_lid"),
        STATUS("listener", "listener_statuschange"),
        OVERDUE("listener", "listener_overdue"),
        MODIFY("listener", "listener_modify"),
        /**
         * ANY holds the SQL wildcard "*" in place of a column name.
         */
        ANY("listener", "*");
        private String table;
        private String name;
        /**
         * Only this constructor sets table and name; the getters return them unchanged.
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
     * Returns a fresh array on each call. The database part follows Rentario.getDbName() at call
     * time.
     */
    @Override
    public String[] getTable() {
        return new String[]{Rentario.getDbName(),TABLE_NAME};
    }
}
