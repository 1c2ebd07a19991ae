/*
 * Describes the site table for the JDBC layer. ITEMS pairs "site" with its id, uid, name and
 * modified columns through the SQLItem getters. getTable pairs the current Rentario database with
 * site.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Table site in the database named by Rentario.getDbName().
 */
public class SiteTable
        extends AbstractTable
{
    private static final long serialVersionUID = 1L;
    private static final String TABLE_NAME = "site";

    public enum ITEMS implements SQLItem {
        ID("site", "site_id"),
        UID("site", "site_uid"),
        NAME("site", "site_name"),
        MODIFIED("site", "site_modified"),
        /**
         * ANY holds the SQL wildcard "*" in place of a column name.
         */
        ANY("site", "*");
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
