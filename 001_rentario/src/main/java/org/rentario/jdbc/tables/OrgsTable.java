/*
 * Describes the org table for the JDBC layer. ITEMS pairs "org" with each column name through the
 * SQLItem getters, and getTable returns the database and table pair.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Table org in the database named by Rentario.getDbName().
 */
public class OrgsTable
        extends AbstractTable
{
    private static final long serialVersionUID = 1L;
    private static final String TABLE_NAME = "org";

    public enum ITEMS implements SQLItem {
        LID("org", "org_lid"),
        NAME("org", "org_name"),
        HOLDING("org", "org_isholding"),
        GLOBAL("org", "org_isglobal"),
        DUPLICATE_OF_ID("org", "org_duplicateof"),
        OFFICIAL_NAME("org", "org_officialname"),
        COUNTRY("org", "org_country"),
        REGION("org", "org_region"),
        OGRN("org", "org_ogrn"),
        INN("org", "org_inn"),
        OKPO("org", "org_okpo"),
        /**
         * ANY sits among real columns, with KPP and BUSINESS declared after it, so column
         * constants do not all come before ANY in values().
         */
        ANY("org", "*"),
        KPP("org", "org_kpp"),
        BUSINESS("org", "org_business");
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
        // Reads the database name from Rentario at each call and builds a new array.
        return new String[]{Rentario.getDbName(),TABLE_NAME};
    }

}
