/*
 * Describes the doc table for the JDBC layer. ITEMS lists its columns as table and column name
 * pairs served through the SQLItem getters, and getTable returns the database and table pair.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Таблица документов
 */
public class DocumentsTable
        extends AbstractTable
{
    private static final long serialVersionUID = 1L;
    private static final String TABLE_NAME = "doc";

    /**
     * Each constant repeats "doc" as its own literal, apart from TABLE_NAME, so renaming the table
     * means editing both places.
     */
    public enum ITEMS implements SQLItem {
        LID("doc", "doc_lid"),
        REGISTER_LID("doc", "doc_reg_lid"),
        INT1("doc", "doc_idx0"),
        INT2("doc", "doc_idx1"),
        REG_DATE("doc", "doc_regdate"),
        REG_NUMBER("doc", "doc_regnumber"),
        IS_CONFIDENCIAL("doc", "doc_isconfidential"),
        TYPE("doc", "doc_doctype"),
        EXT_NUMBER("doc", "doc_extnumber"),
        EXT_DATE("doc", "doc_extdate"),
        /**
         * ANY maps to "*" and sits between real columns, so it is neither first nor last in
         * values().
         */
        ANY("doc", "*"),
        TEMPLATE_LID("doc", "doc_template_lid"),
        REGISTRATED("doc", "doc_registrated");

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

    /**
     * The database name comes from Rentario.getDbName() at each call and is not stored.
     */
    @Override
    public String[] getTable() {
        return new String[]{Rentario.getDbName(),TABLE_NAME};
    }
}
