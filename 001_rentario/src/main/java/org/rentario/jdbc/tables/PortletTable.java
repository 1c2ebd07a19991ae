/*
 * Describes the portlet table for the JDBC layer. ITEMS pairs "portlet" with each column name
 * through the SQLItem getters, and getTable returns the database and table pair, reading the
 * database from Rentario.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Table portlet in the database named by Rentario.getDbName().
 */
public class PortletTable
        extends AbstractTable
{
    private static final long serialVersionUID = 1L;
    private static final String TABLE_NAME = "portlet";

    public enum ITEMS implements SQLItem {
        UID("portlet", "portlet_uid"),
        TITLE("portlet", "portlet_title"),
        CLASS("portlet", "portlet_class"),
        CONTEXT("portlet", "portlet_context"),
        RESTRICTED("portlet", "portlet_restricted"),
        DATA("portlet", "portlet_data"),
        MODIFIED("portlet", "portlet_modified"),
        LOCAL("portlet", "portlet_local"),
        /**
         * ANY holds the SQL wildcard "*" in place of a column name.
         */
        ANY("portlet", "*");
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
        // Builds a new two-element array on every call, so callers may keep or change it.
        return new String[]{Rentario.getDbName(),TABLE_NAME};
    }
}
