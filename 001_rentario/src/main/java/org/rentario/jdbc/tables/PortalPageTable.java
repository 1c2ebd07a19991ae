/*
 * Describes the page table for the JDBC layer. ITEMS pairs "page" with its uid, user lid, index
 * and data columns through the SQLItem getters. getTable pairs the Rentario database name with
 * page on every call.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Table page in the database named by Rentario.getDbName().
 */
public class PortalPageTable
        extends AbstractTable
{
    private static final long serialVersionUID = 1L;
    private static final String TABLE_NAME = "page";

    public enum ITEMS implements SQLItem {
        UID("page", "page_uid"),
        USER_LID("page", "page_user_lid"),
        INDEX("page", "page_idx"),
        DATA("page", "page_data"),
        /**
         * ANY holds the SQL wildcard "*" in place of a column name.
         */
        ANY("page", "*");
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
