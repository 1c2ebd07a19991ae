/*
 * Names the "task" table and its columns as SQLItem constants, each tied to the table name, with
 * ANY standing for "*". getTable returns a two-element array of the database name from
 * Rentario.getDbName() and the table name.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

public class TasksTable extends AbstractTable {
  private static final String TABLE_NAME = "task";
  private static final long serialVersionUID = 1L;

  public enum ITEMS implements SQLItem {
    LID(TABLE_NAME,"task_lid"),
    /**
     * Constant and column names differ in several places, e.g. VERSION_TIME is stored in
     * task_modified and TOP_PARENT_LID in task_thread_lid, so match columns by the strings here
     * and not by the constant names.
     */
    VERSION_TIME(TABLE_NAME,"task_modified"),
    ISHISTORY(TABLE_NAME,"task_history"),
    TO_NAME(TABLE_NAME,"task_to_name"),
    TO_DEP_LID(TABLE_NAME,"task_to_dep_lid"),
    FROM_NAME(TABLE_NAME,"task_from_name"),
    FROM_DEP_LID(TABLE_NAME,"task_from_dep_lid"),
    CTRL_NAME(TABLE_NAME,"task_ctrl_name"),
    CTRL_DEP_LID(TABLE_NAME,"task_ctrl_dep_lid"),
    CREATED(TABLE_NAME,"task_created"),
    CLOSED(TABLE_NAME,"task_closed"),
    PARENT_LID(TABLE_NAME,"task_parent_lid"),
    TOP_PARENT_LID(TABLE_NAME,"task_thread_lid"),
    START_AT(TABLE_NAME,"task_start_date"),
    RUN_TYPE(TABLE_NAME,"task_runtype"),
    DATE_CHANGE_DENIED(TABLE_NAME,"task_dtch_denied"),
    CONFIDENTIAL(TABLE_NAME,"task_isconfidential"),
    ALERT_DAYS(TABLE_NAME,"task_alert_days"),
    ALERT_DATE(TABLE_NAME,"task_alert_date"),
    IMPORTANCE(TABLE_NAME,"task_importance"),
    ROUTIN_ID(TABLE_NAME,"task_routin_id"),
    CONTROL_DATE(TABLE_NAME,"task_ctrl_date"),
    STATUS(TABLE_NAME,"task_status"),
    /**
     * PROCENT_COMPLITE maps to task_procent, again unlike its constant name.
     */
    PROCENT_COMPLITE(TABLE_NAME,"task_procent"),
    REVIEW_VERSION(TABLE_NAME,"task_review_version"),
    REQUESTED_DATE(TABLE_NAME,"task_requested_date"),
    REPORT_DATE(TABLE_NAME,"task_report_date"),
    RESULT(TABLE_NAME,"task_result"),
    COMMENT(TABLE_NAME,"task_comment"),
    SUBJECT(TABLE_NAME,"task_subject"),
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
    // The database name is fetched on every call, so it follows whatever Rentario.getDbName()
    // returns at the moment getTable is called.
    return new String[]{Rentario.getDbName(), TABLE_NAME};
  }
}
