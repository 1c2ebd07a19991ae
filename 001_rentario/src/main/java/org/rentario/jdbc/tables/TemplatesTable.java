/*
 * Names the "template" table and its columns as SQLItem constants, each tied to the table name,
 * with ANY standing for "*"; getTable pairs the database name from Rentario.getDbName(), read on
 * every call, with the table name.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

public class TemplatesTable extends AbstractTable {
  private static final String TABLE_NAME = "template";
  private static final long serialVersionUID = 1L;

  public enum ITEMS implements SQLItem {
    LID(TABLE_NAME,"template_lid"),
    VERSIONOF_LID(TABLE_NAME,"template_versionof"),
    NAME (TABLE_NAME,"template_name"),
    /**
     * Constant names do not always match columns: REGISTER_SEARCHTYPE maps to template_regsearch,
     * so rely on the strings here.
     */
    REGISTER_CATEGORY(TABLE_NAME,"template_reg_category"),
    REGISTER_SEARCHTYPE(TABLE_NAME,"template_regsearch"),
    DEF_FOLDER_LID(TABLE_NAME,"template_deffolder_lid"),
    TMP_FOLDER_LID(TABLE_NAME,"template_tmpfolder_lid"),
    DOCUMENT_TOPIC(TABLE_NAME,"template_dtopic"),
    DOCUMENT_TYPE(TABLE_NAME,"template_dtype"),
    ADDRESSING(TABLE_NAME,"template_addressing"),
    ANY(TABLE_NAME,"*")
    ;

    private ITEMS(String t,String f){table=t;name=f;}
    private String table;
    private String name;

    public String getTable() {return table;}
    public String getName() {return name;}
  }

  @Override
  public String[] getTable() {
    return new String[]{Rentario.getDbName(), TABLE_NAME};
  }
}
