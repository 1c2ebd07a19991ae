/*
 * Base class for tasks stored as content: each task field lives in a member, and every setter also
 * queues the matching column in a private TasksTable buffer. The ResultSet constructor expects
 * rows built by getTable, which joins the task row with its content row and its parent document.
 * update() first saves the content row through the superclass, then inserts or updates the task
 * row from the buffer. The controller, author and executor setters also change ACL entries.
 * addElements and the static task-info handler write and read the same fields as XML.
 */
package org.rentario.base;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.dir.Employee;
import org.rentario.dir.Group;
import org.rentario.ecm.DoceTask;
import org.rentario.ecm.ECM;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.rentario.jdbc.tables.TasksTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractTask extends AbstractAclEnabledContent {

    private static final long serialVersionUID = -3839796294440145166L;

	/**
	 * Builds the load query: all task columns, all content columns of the task, the parent
	 * document's class and UID under the aliases parent_doc_class and parent_doc_uid, and the
	 * parent's subject title and comment. The task and content rows use an inner join on LID. The
	 * parent uses left joins through PARENT_LID, so a task with no parent document still comes
	 * back, with nulls in those columns. Rows with PENDING_REMOVE set are left out. The ResultSet
	 * constructor reads these aliases by name, so they must stay in step.
	 */
	public static AbstractTable getTable(TasksTable tasks, ContentTable taskT,
				ContentTable docT, SubjectsTable docS) {
		return tasks
			.addToResult(TasksTable.ITEMS.ANY, null, tasks)
			.addToResult(ContentTable.ITEMS.ANY, null, taskT)
			.addToResult(ContentTable.ITEMS.CLASS_ID,
				"parent_doc_class", docT)
			.addToResult(ContentTable.ITEMS.UID,
				"parent_doc_uid", docT)
			.addToResult(SubjectsTable.ITEMS.TITLE, null, docS)
			.addToResult(SubjectsTable.ITEMS.COMMENT, null, docS)
			.joinWith(tasks, taskT,
				AbstractTable.JOINS.INNER,
				TasksTable.ITEMS.LID, ContentTable.ITEMS.LID)
			.joinWith(taskT, docT,
				AbstractTable.JOINS.LEFT,
				ContentTable.ITEMS.PARENT_LID, ContentTable.ITEMS.LID)
			.joinWith(taskT, docS,
				AbstractTable.JOINS.LEFT,
				ContentTable.ITEMS.PARENT_LID, SubjectsTable.ITEMS.LID)
			.setWhere(Condition.createAnd()
				.addEqual(taskT, ContentTable.ITEMS.PENDING_REMOVE, 0))
		;
	}

	/**
	 * Parent document details taken from the joined columns. Only the ResultSet constructor sets
	 * them, so they stay null on a task built from a DoceClass.
	 */
	protected String doc_title = null;
	protected  String doc_subject = null;
	protected DoceUID doc_uid_s = null;
	/**
	 * Reads no task columns, so every task field keeps its Java default until a setter assigns it
	 * and queues it for saving.
	 */
	protected AbstractTask(DoceClass cl) throws DoceException {
		super(cl);
	}

    /**
     * Assigns the fields directly rather than through the setters, so loading queues nothing in
     * taskTable. Under JDBC, getInt returns 0 for SQL NULL. So a NULL TO_DEP_LID, written by
     * setExecutor(Group), reads back as executorDepLID 0, and the flag columns become true only
     * when greater than 0.
     */
    protected AbstractTask(ResultSet rs) throws SQLException, DoceException {
        super(rs);
		subjectBrief=rs.getString(TasksTable.ITEMS.SUBJECT.getName());
		alertDate=rs.getTimestamp(TasksTable.ITEMS.ALERT_DATE.getName());
		alertDays=rs.getInt(TasksTable.ITEMS.ALERT_DAYS.getName());
		closedDate=rs.getTimestamp(TasksTable.ITEMS.CLOSED.getName());
		textBrief=rs.getString(TasksTable.ITEMS.COMMENT.getName());
		isConfidential=rs.getInt(TasksTable.ITEMS.CONFIDENTIAL.getName())>0;
		cotrolDate=rs.getTimestamp(TasksTable.ITEMS.CONTROL_DATE.getName());
		controllerDepLID=rs.getInt(TasksTable.ITEMS.CTRL_DEP_LID.getName());
		controllerName=rs.getString(TasksTable.ITEMS.CTRL_NAME.getName());
		isDateChangeDenied=rs.getInt(
				TasksTable.ITEMS.DATE_CHANGE_DENIED.getName())>0;
		authorDepLID=rs.getInt(TasksTable.ITEMS.FROM_DEP_LID.getName());
		authorName=rs.getString(TasksTable.ITEMS.FROM_NAME.getName());
		importance=rs.getInt(TasksTable.ITEMS.IMPORTANCE.getName());
		isHistory=rs.getInt(TasksTable.ITEMS.ISHISTORY.getName())>0;
		parentTaskLID=rs.getInt(TasksTable.ITEMS.PARENT_LID.getName());
		procent=rs.getInt(TasksTable.ITEMS.PROCENT_COMPLITE.getName());
		reportDate=rs.getTimestamp(TasksTable.ITEMS.REPORT_DATE.getName());
		requestedDate=rs.getTimestamp(TasksTable.ITEMS.REQUESTED_DATE.getName());
		result=rs.getInt(TasksTable.ITEMS.RESULT.getName());
		reviewVersion=rs.getTimestamp(TasksTable.ITEMS.REVIEW_VERSION.getName());
		routinID=rs.getInt(TasksTable.ITEMS.ROUTIN_ID.getName());
		runType=RunTypes.valueOf(rs.getInt(TasksTable.ITEMS.RUN_TYPE.getName()));
		startDate=rs.getTimestamp(TasksTable.ITEMS.START_AT.getName());
		status=rs.getInt(TasksTable.ITEMS.STATUS.getName());
		executorDepLID=rs.getInt(TasksTable.ITEMS.TO_DEP_LID.getName());
		executorName=rs.getString(TasksTable.ITEMS.TO_NAME.getName());
		threadLID=rs.getInt(TasksTable.ITEMS.TOP_PARENT_LID.getName());
		versionDate=rs.getTimestamp(TasksTable.ITEMS.VERSION_TIME.getName());

		// These come from the left join. With no parent document, getInt gives 0 and getBytes
		// gives null, and a DoceUID is still built from those values.
		int doc_class = rs.getInt("parent_doc_class");
		byte[] doc_uid = rs.getBytes("parent_doc_uid");
		doc_uid_s = new DoceUID(DoceClass.get(doc_class),doc_uid);
		doc_title = rs.getString(SubjectsTable.ITEMS.TITLE.getName());
		doc_subject = rs.getString(SubjectsTable.ITEMS.COMMENT.getName());
    }

	/**
	 * The overrides only call super. Declaring them in this nested class makes TasksTable's
	 * protected prepare methods callable from AbstractTask, which sits in another package and does
	 * not extend TasksTable.
	 */
	private static class TTable extends TasksTable {
		private static final long serialVersionUID = 1L;

		@Override
		protected PreparedStatement prepareUpdate() throws DoceException, SQLException {
			return super.prepareUpdate();
		}
		@Override
		protected PreparedStatement prepareInsert() throws DoceException, SQLException {
			return super.prepareInsert();
		}
		@Override
		protected PreparedStatement prepareDelete() throws SQLException, DoceException {
			return super.prepareDelete();
		}
	}
	/**
	 * Pending task-column values for this object. The setters fill it, and update() turns it into
	 * an INSERT or an UPDATE.
	 */
	private AbstractTask.TTable taskTable = new TTable();

	@Override
	public boolean hasNoUpdates() {
		// The object counts as unchanged only when both the content part and the task columns have
		// nothing pending.
		if(super.hasNoUpdates() && taskTable.hasNoUpdates()) return true;
		return false;
	}

	@Override
	protected int update(boolean setModified) throws DoceException {
		int lid = getLocalID();
		// When nothing changed, returns the existing LID without touching the database.
		if(hasNoUpdates()) return lid;
		try {
			PreparedStatement st;
			if(lid == 0) {
				lid = super.update(setModified);
				// A task with no thread becomes its own thread root. For example, a new task saved
				// as LID 57 with threadLID 0 gets TOP_PARENT_LID 57. This runs before
				// prepareInsert so that the value is included in the insert.
				if(getThreadLID()==0) setThreadLID(lid);
				taskTable.setValue(TasksTable.ITEMS.LID, lid);
				st = taskTable.prepareInsert();
			} else {
				super.update(setModified);
				// An existing row is matched by LID, and only the queued columns are updated.
				taskTable.getWhere().addEqual(
						taskTable, TasksTable.ITEMS.LID, lid);
				st = taskTable.prepareUpdate();
			}
			// The statement is closed in finally, so it is released even when executeUpdate
			// throws.
			try {
				st.executeUpdate();
			} finally {
				st.close();
			}
			return lid;
		} catch (SQLException e) {
			throw new DoceException("",e);
		}
	}


	/**
	 * Title of the parent document from the join, not of the task itself.
	 */
	public String getContentTitle() {
		return doc_title;
	}

	public String getContentComment() {
		return doc_subject;
	}

	private String subjectBrief;
	protected String getSubjectBrief() {
		return subjectBrief;
	}

	/**
	 * As with every setter here, the member changes at once, but the column is written only at the
	 * next update() call.
	 */
	protected void setSubjectBrief(String subjectBrief) {
		this.subjectBrief=subjectBrief;
		taskTable.setValue(
				TasksTable.ITEMS.SUBJECT,subjectBrief);
	}

	private Date alertDate;
	public Date getNextAlert() {
		return alertDate;
	}

	public void setNextAlert(Date nextAlert) {
		this.alertDate=nextAlert;
		taskTable.setValue(
				TasksTable.ITEMS.ALERT_DATE,nextAlert);
	}

	private int alertDays;
	public int getAlertBefore() {
		return alertDays;
	}

	public void setAlertBefore(int alertBefore) {
		this.alertDays=alertBefore;
		taskTable.setValue(
				TasksTable.ITEMS.ALERT_DAYS,alertBefore);
	}

	private Date closedDate;
	public Date getClosed() {
		return closedDate;
	}

	protected void setClosed(Date closed) {
		this.closedDate=closed;
		taskTable.setValue(
				TasksTable.ITEMS.CLOSED,closed);
	}

	private boolean isConfidential;
	public boolean isConfidential() {
		return isConfidential;
	}

	/**
	 * Stored as 1 or 0, which matches the greater-than-0 test in the ResultSet constructor.
	 */
	public void setConfidential(boolean isConfidential) {
		this.isConfidential=isConfidential;
		taskTable.setValue(
				TasksTable.ITEMS.CONFIDENTIAL,isConfidential?1:0);
	}

	private Date cotrolDate;
	public Date getControlDate() {
		return cotrolDate;
	}

	public void setControlDate(Date controlDate) {
		this.cotrolDate=controlDate;
		taskTable.setValue(
				TasksTable.ITEMS.CONTROL_DATE,controlDate);
	}

	/**
	 * Set only through setController, from the controller's home department.
	 */
	private int controllerDepLID;
	public int getControllerDepLID() {
		return controllerDepLID;
	}

	private String controllerName;
	public String getControllerName() {
		return controllerName;
	}

	/**
	 * Records the controller's home department and display name as task columns, then adjusts the
	 * ACL. The grant uses the value 10 and getByContent(), the same arguments the author and
	 * executor grants use.
	 */
	public void setController(Employee controller)
			throws DoceException {
		controllerDepLID=controller.getHomeDepartmentLid();
		taskTable.setValue(
				TasksTable.ITEMS.CTRL_DEP_LID,controllerDepLID);
		controllerName=controller.getDisplayName();
		taskTable.setValue(
				TasksTable.ITEMS.CTRL_NAME,controllerName);

		// Other current controllers are demoted to delegated before the new one is granted
		// CONTROLLER. That leaves the new controller as the only CONTROLLER entry set here.
		Vector<AclEntry> entries = super.getACL4(DoceACL.PLAINS.CONTROLLER);
		for(AclEntry entry:entries) {
			// Compares universal IDs, so naming the current controller again does not demote their
			// own entry.
			if(!controller.getUniversalID().equals(entry.getUniversalID()))
				entry.setPlain(DoceACL.PLAINS.DELEGATED_CONTROLLER);
		}
		super.setAccessByTask(controller, 10, DoceACL.PLAINS.CONTROLLER, getByContent());
	}

	private boolean isDateChangeDenied;
	public boolean isDateChangeDenied() {
		return isDateChangeDenied;
	}

	public void setDateChangeDenied(boolean isDateChangeDenied) {
		this.isDateChangeDenied=isDateChangeDenied;
		taskTable.setValue(
				TasksTable.ITEMS.DATE_CHANGE_DENIED,isDateChangeDenied?1:0);
	}

	private int authorDepLID;
	public int getAuthorDepLID() {
		return authorDepLID;
	}

	private String authorName;
	/**
	 * Returns the author's name stored by setAuthor.
	 */
	public String getManagerName() {
		return authorName;
	}

	/**
	 * The first author, when no MANAGER entry exists yet, becomes MANAGER and also sets the task's
	 * home department and home site. Any later author is added as DELEGATED_MANAGER only. The
	 * author name and department columns are overwritten in both cases.
	 */
	public void setAuthor(Employee author)
			throws DoceException {
		authorDepLID=author.getHomeDepartmentLid();
		taskTable.setValue(
				TasksTable.ITEMS.FROM_DEP_LID,authorDepLID);
		authorName=author.getDisplayName();
		taskTable.setValue(
				TasksTable.ITEMS.FROM_NAME,authorName);
		Vector<AclEntry> entries = super.getACL4(DoceACL.PLAINS.MANAGER);
		if(entries.isEmpty()) {
			super.setAccessByTask(author, 10, DoceACL.PLAINS.MANAGER, getByContent());
			super.setHomeDepartmentLid(authorDepLID);
			super.setHomeSiteId(Rentario.getSiteId());
		} else {
			super.setAccessByTask(author, 10, DoceACL.PLAINS.DELEGATED_MANAGER, getByContent());
		}
	}

	private int importance;
	public int getImportance() {
		return importance;
	}

	public void setImportance(int importance) {
		this.importance=importance;
		taskTable.setValue(
				TasksTable.ITEMS.IMPORTANCE,importance);
	}

	private boolean isHistory;
	public boolean isHistory() {
		return isHistory;
	}

	protected void setHistory(boolean isHistory) {
		this.isHistory=isHistory;
		taskTable.setValue(
				TasksTable.ITEMS.ISHISTORY,isHistory?1:0);
	}

	private int parentTaskLID;
	public int getParentTaskLID() {
		return parentTaskLID;
	}

	protected void setParentTaskLID(int parentTaskLID) {
		this.parentTaskLID=parentTaskLID;
		taskTable.setValue(
				TasksTable.ITEMS.PARENT_LID,parentTaskLID);
	}

	private int procent;
	public int getProcent() {
		return procent;
	}

	public void setProcent(int procent) {
		this.procent=procent;
		taskTable.setValue(
				TasksTable.ITEMS.PROCENT_COMPLITE,procent);
	}

	private Date reportDate;
	public Date getReportDate() {
		return reportDate;
	}

	protected void setReportDate(Date reportDate) {
		this.reportDate=reportDate;
		taskTable.setValue(
				TasksTable.ITEMS.REPORT_DATE,reportDate);
	}

	private Date requestedDate;
	public Date getRequestedDate() {
		return requestedDate;
	}

	public void setRequestedDate(Date requestedDate) {
		this.requestedDate=requestedDate;
		taskTable.setValue(
				TasksTable.ITEMS.REQUESTED_DATE,requestedDate);
	}

	private int result;
	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result=result;
		taskTable.setValue(
				TasksTable.ITEMS.RESULT,result);
	}

	private Date reviewVersion;
	public Date getReviewVersion() {
		return reviewVersion;
	}

	protected void setReviewVersion(Date reviewVersion) {
		this.reviewVersion=reviewVersion;
		taskTable.setValue(
				TasksTable.ITEMS.REVIEW_VERSION,reviewVersion);
	}

	private int routinID;
	public int getRoutinID() {
		return routinID;
	}

	protected void setRoutinID(int routinID) {
		this.routinID=routinID;
		taskTable.setValue(
				TasksTable.ITEMS.ROUTIN_ID,routinID);
	}

	private RunTypes runType;
	public RunTypes getRunType() {
		return runType;
	}

	/**
	 * A null run type queues a NULL column value.
	 */
	protected void setRunType(RunTypes runType) {
		this.runType=runType;
		taskTable.setValue(
				TasksTable.ITEMS.RUN_TYPE,runType==null?null:runType.getId());
	}

	private Date startDate;
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate=startDate;
		taskTable.setValue(
				TasksTable.ITEMS.START_AT,startDate);
	}

	private int status;
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status=status;
		taskTable.setValue(
				TasksTable.ITEMS.STATUS,status);
	}

	private int executorDepLID;
	public int getExecutorDepLID() {
		return executorDepLID;
	}

	private String executorName;
	public String getExecutorName() {
		return executorName;
	}

	/**
	 * Unlike setController, this demotes every current EXECUTOR, including the same person, who is
	 * then granted EXECUTOR again by the call below.
	 */
	public void setExecutor(Employee executor)
			throws DoceException {
		executorDepLID=executor.getHomeDepartmentLid();
		taskTable.setValue(
				TasksTable.ITEMS.TO_DEP_LID,executorDepLID);
		executorName=executor.getDisplayName();
		taskTable.setValue(
				TasksTable.ITEMS.TO_NAME,executorName);

		Vector<AclEntry> entries = super.getACL4(DoceACL.PLAINS.EXECUTOR);
		for(AclEntry entry:entries) {
			entry.setPlain(DoceACL.PLAINS.DELEGATED_EXECUTOR);
		}
		super.setAccessByTask(executor, 10, DoceACL.PLAINS.EXECUTOR, getByContent());
	}

	/**
	 * The in-memory department becomes 0 while the column is set to NULL, and the name is the
	 * group's display name. Current executors are demoted, but no EXECUTOR entry is granted here.
	 */
	protected void setExecutor(Group gr) throws DoceException {
		executorDepLID=0;
		taskTable.setValue(
				TasksTable.ITEMS.TO_DEP_LID,null);
		executorName=gr.getDisplayName();
		taskTable.setValue(
				TasksTable.ITEMS.TO_NAME,executorName);

		Vector<AclEntry> entries = super.getACL4(DoceACL.PLAINS.EXECUTOR);
		for(AclEntry entry:entries) {
			entry.setPlain(DoceACL.PLAINS.DELEGATED_EXECUTOR);
		}
	}

	public abstract DoceContent getByContent() throws DoceException;

	private String textBrief;
	protected String getTextBrief() {
		return textBrief;
	}

	protected void setTextBrief(String textBrief) {
		this.textBrief=textBrief;
		taskTable.setValue(
				TasksTable.ITEMS.COMMENT,textBrief);
	}


	private int threadLID;
	public int getThreadLID() {
		return threadLID;
	}

	protected void setThreadLID(int threadLID) {
		this.threadLID=threadLID;
		taskTable.setValue(
				TasksTable.ITEMS.TOP_PARENT_LID,threadLID);
	}

	/**
	 * Acts only on a task marked for removal whose last change is older than the given date. A
	 * fresh TTable is used so that the delete's LID condition is kept apart from taskTable's
	 * pending values. The task row is deleted before the superclass handles the rest.
	 */
	@Override
	protected void removePendingFrom(Date date) throws DoceException {
		if(isPendingRemove() && getModified().before(date)) {
			TTable tt = new TTable();
			tt.getWhere().addEqual(tt, TasksTable.ITEMS.LID, getLocalID());

			try {
				PreparedStatement st;
				st=tt.prepareDelete();
				try {
					st.executeUpdate();
				} finally {
					st.close();
				}
			} catch (SQLException e) {
				throw new DoceException("",e);
			}
		}
		super.removePendingFrom(date);
	}


	public  abstract DoceTask getParentTask() throws DoceException;

	public abstract DoceRoutin getRoutin() throws DoceException;

	/**
	 * Element-name to handler table used for XML import. It starts as a copy of the superclass's
	 * handlers, then adds task-info. This static field hides the superclass's table of the same
	 * name.
	 */
	protected static  Hashtable<String,XmlEntryHandler> xml_entries_handler =
			new  Hashtable<String,XmlEntryHandler>();
	static {
		xml_entries_handler.putAll(AbstractAclEnabledContent.xml_entries_handler);

		xml_entries_handler.put("task-info",new XmlEntryHandler() {
			@Override
			public void handle(Object object, Node node)
					throws DoceException {
				AbstractTask me = (AbstractTask) object;
				Element info = (Element)node;
				String val = info.getAttribute("alert-date");
				// Dates are hexadecimal epoch milliseconds, and "0" means null. For example, "3e8"
				// parses to 1000 ms. Under DOM, a missing attribute reads as "", which makes
				// Long.parseLong or Integer.parseInt throw NumberFormatException.
				me.setNextAlert("0".equals(val)?null:new Date(Long.parseLong(val,16)));
				me.setAlertBefore(Integer.parseInt(info.getAttribute("alert-days")));
				val = info.getAttribute("closed-date");
				me.setClosed("0".equals(val)?null:new Date(Long.parseLong(val,16)));
				me.setConfidential("yes".equals(info.getAttribute("confidential")));
				val = info.getAttribute("control-date");
				me.setControlDate("0".equals(val)?null:new Date(Long.parseLong(val,16)));
				me.setDateChangeDenied("yes".equals(info.getAttribute("datechange-denied")));
				me.setImportance(Integer.parseInt(info.getAttribute("importance")));
				// The parent is looked up by universal ID. An empty or unknown ID leaves
				// parentTaskLID as it was.
				val = info.getAttribute("parent-task");
				if(val.length()>0){
					DoceContainer dc = ECM.getContainer(val);
					if(dc!=null) me.setParentTaskLID(dc.getLID());
				}
				me.setProcent(Integer.parseInt(info.getAttribute("procent")));
				val = info.getAttribute("report-date");
				me.setReportDate("0".equals(val)?null:new Date(Long.parseLong(val,16)));
				val = info.getAttribute("requested-date");
				me.setRequestedDate("0".equals(val)?null:new Date(Long.parseLong(val,16)));
				me.setResult(Integer.parseInt(info.getAttribute("result")));
				val = info.getAttribute("review-version");
				me.setReviewVersion("0".equals(val)?null:new Date(Long.parseLong(val,16)));
				me.setRunType(RunTypes.valueOf(Integer.parseInt(info.getAttribute("run-type"))));
				val = info.getAttribute("start-date");
				me.setStartDate("0".equals(val)?null:new Date(Long.parseLong(val,16)));
				me.setStatus(Integer.parseInt(info.getAttribute("status")));
				// getTextContent gives "" when there is no text, so a task written with a null
				// brief is read back with an empty one.
				me.setTextBrief(info.getTextContent());
		}});
	}

	/**
	 * The superclass's elements go first, then one task-info element holding the task fields.
	 * Dates use the same hex-or-"0" form the import handler expects.
	 */
	@Override
	protected void addElements(Element root, boolean full)
			throws DoceException {
		super.addElements(root, full);

		Document dom = root.getOwnerDocument();
		Element elt;

		elt = dom.createElement("task-info");

		elt.setAttribute("alert-date",
			alertDate!=null?Long.toHexString(alertDate.getTime()):"0"
		);
		elt.setAttribute("alert-days",Integer.toString(alertDays));
		elt.setAttribute("closed-date",
			closedDate!=null?Long.toHexString(closedDate.getTime()):"0"
		);
		elt.setAttribute("confidential",isConfidential?"yes":"no");
		elt.setAttribute("control-date",
			cotrolDate!=null?Long.toHexString(cotrolDate.getTime()):"0"
		);
		elt.setAttribute("datechange-denied",isDateChangeDenied?"yes":"no");
		elt.setAttribute("importance",Integer.toString(importance));
		// Written only for a subtask, using the parent task's universal ID. The import side
		// resolves this ID back to a LID.
		if(parentTaskLID!=0) {
			elt.setAttribute("parent-task",
				getParentTask().getUniversalID().toString()
			);
		}
		elt.setAttribute("procent",Integer.toString(procent));
		elt.setAttribute("report-date",
			reportDate!=null?Long.toHexString(reportDate.getTime()):"0"
		);
		elt.setAttribute("requested-date",
			requestedDate!=null?Long.toHexString(requestedDate.getTime()):"0"
		);
		elt.setAttribute("result",Integer.toString(result));
		elt.setAttribute("review-version",
			reviewVersion!=null?Long.toHexString(reviewVersion.getTime()):"0"
		);
		elt.setAttribute("run-type",Integer.toString(runType.getId()));
		elt.setAttribute("start-date",
			startDate!=null?Long.toHexString(startDate.getTime()):"0"
		);
		elt.setAttribute("status",Integer.toString(status));
		// With a null brief the element gets no text.
		if(textBrief!=null) elt.setTextContent(textBrief);

		root.appendChild(elt);
	}
	/**
	 * Filled only from VERSION_TIME at load time, with no setter, so it is never queued for
	 * writing.
	 */
	private Date versionDate;
	public Date getVersionDate() {
		return versionDate;
	}

}
