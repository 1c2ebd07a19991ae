/*
 * Describes the rule table for the JDBC layer. ITEMS pairs "rule" with each column name through
 * the SQLItem getters, and getTable returns the database and table pair, taking the database from
 * Rentario on each call.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Table rule in the database named by Rentario.getDbName().
 */
public class RulesTable
        extends AbstractTable
{
    private static final long serialVersionUID = 1L;
    private static final String TABLE_NAME = "rule";

    public enum ITEMS implements SQLItem {
        UID("rule", "rule_uid"),
        OWNER("rule", "rule_owner"),
        TYPE("rule", "rule_type"),
        ENABLED("rule", "rule_enabled"),
        FROM_DATE("rule", "rule_from_date"),
        TO_DATE("rule", "rule_to_date"),
        ORDER("rule", "rule_order"),
        DELEGATED("rule", "rule_delegated"),
        XML("rule", "rule_xml"),
        /**
         * ANY holds the SQL wildcard "*" rather than a column name.
         */
        ANY("rule", "*");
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
        // Returns a new array each call, with the database name first and rule second.
        return new String[]{Rentario.getDbName(),TABLE_NAME};
    }
}
