/*
 * Describes the usr table for the JDBC layer. Each ITEMS constant pairs the table name with one
 * column name through the SQLItem getters. getTable pairs the current database name from Rentario
 * with usr on every call.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Таблица сотрудников
 */
public class EmployeesTable
        extends AbstractTable
{
    private static final long serialVersionUID = 1L;
    private static final String TABLE_NAME = "usr";

    /**
     * Columns come in families: plain name and title columns, plus variants suffixed _to, _from
     * and _v. Each variant is a separate column of usr with its own constant.
     */
    public enum ITEMS implements SQLItem {
        LID("usr", "usr_lid"),
        FIRST_NAME("usr", "usr_firstname"),
        MIDDLE_NAME("usr", "usr_middleinitials"),
        LAST_NAME("usr", "usr_lastname"),
        TITLE("usr", "usr_title"),
        ACADEMIC_TITLE("usr", "usr_acatitle"),
        FIRST_NAME_TO("usr", "usr_firstname_to"),
        LAST_NAME_TO("usr", "usr_lastname_to"),
        TITLE_TO("usr", "usr_title_to"),
        ACADEMIC_TITLE_TO("usr", "usr_acatitle_to"),
        FIRST_NAME_FROM("usr", "usr_firstname_from"),
        LAST_NAME_FROM("usr", "usr_lastname_from"),
        TITLE_FROM("usr", "usr_title_from"),
        ACADEMIC_TITLE_FROM("usr", "usr_acatitle_from"),
        FIRST_NAME_V("usr", "usr_firstname_v"),
        LAST_NAME_V("usr", "usr_lastname_v"),
        TITLE_V("usr", "usr_title_v"),
        ACADEMIC_TITLE_V("usr", "usr_acatitle_v"),
        LOGIN("usr", "usr_login"),
        PASSWORD("usr", "usr_password"),
        CROSS_HOLDING("usr", "usr_ch"),
        CROSS_ORG("usr", "usr_co"),
        GLOBAL("usr", "usr_isglobal"),
        CALENDAR_ID("usr", "usr_calendar_id"),
        /**
         * ANY carries the SQL wildcard "*" rather than a column, and more real columns follow it.
         */
        ANY("usr", "*"),
        DIGEST("usr", "usr_digest"),
        NETUSERNAME("usr", "usr_netname"),
        PREFFEREDCOMM("usr", "usr_prefnullcomm");

        private String table;
        private String name;
        /**
         * Only this constructor assigns table and name, so each constant's pair is fixed once the
         * enum is loaded.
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

    @Override
    public String[] getTable() {
        return new String[]{Rentario.getDbName(),TABLE_NAME};
    }
}
