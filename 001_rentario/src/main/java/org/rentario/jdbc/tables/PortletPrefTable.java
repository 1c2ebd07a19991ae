/*
 * Describes the uportlet table. ITEMS pairs "uportlet" with each column name, and getTable returns
 * the database and table pair. prepareDelete is overridden only to pass the call to AbstractTable,
 * so delete behaviour is exactly the base class's.
 */
package org.rentario.jdbc.tables;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.rentario.DoceException;
import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Table uportlet in the database named by Rentario.getDbName().
 */
public class PortletPrefTable
        extends AbstractTable
{
    private static final long serialVersionUID = 1L;
    private static final String TABLE_NAME = "uportlet";

    public enum ITEMS implements SQLItem {
        UID("uportlet", "uportlet_uid"),
        PORTLET_UID("uportlet", "uportlet_portlet_uid"),
        PAGE_UID("uportlet", "uportlet_page_uid"),
        USER_LID("uportlet", "uportlet_user_lid"),
        DATA("uportlet", "uportlet_data"),
        /**
         * ANY holds the SQL wildcard "*" rather than a column name.
         */
        ANY("uportlet", "*");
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

    /**
     * Returns the statement built by AbstractTable.prepareDelete unchanged. Any SQLException or
     * DoceException from it passes straight through to the caller.
     */
    @Override
    public PreparedStatement prepareDelete() throws SQLException, DoceException {
        return super.prepareDelete();
    }
}
