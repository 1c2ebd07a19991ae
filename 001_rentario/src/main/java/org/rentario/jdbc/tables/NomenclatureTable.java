/*
 * Describes the nom table for the JDBC layer. ITEMS pairs "nom" with its lid, year and index
 * columns through the SQLItem getters, and getTable returns the database and table pair.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Таблица связей номера в номенклатуре к lid документа
 */
public class NomenclatureTable
        extends AbstractTable
{
    private static final long serialVersionUID = 1L;
    private static final String TABLE_NAME = "nom";

    public enum ITEMS implements SQLItem {
        LID("nom", "nom_lid"),
        YEAR("nom", "nom_year"),
        INDEX("nom", "nom_idx"),
        /**
         * ANY holds the SQL wildcard "*" rather than a column name.
         */
        ANY("nom", "*");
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
