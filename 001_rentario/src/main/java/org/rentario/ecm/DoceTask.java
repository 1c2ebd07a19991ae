/*
 * Models one assignment raised on a content item, with its author, controller and executor, and
 * drives it through a small workflow. The roles are kept as ACL entries in AbstractTask. The
 * Employee resolved for each role is cached here, and a new task seeds all three roles from the
 * current user. A caller sets a pending step with setWfTask, or through delegateTo, delegateCtrl
 * or transfer, and then calls save(). save() sends the matching DoceMessage notices, moves the
 * status and stores the row in one transaction. An executor given as a Group is expanded into one
 * stored task per member instead. Static helpers build selects over the tasks, content and
 * subjects tables and turn each row into a task; rows read as history come back read-only and are
 * filtered by the current user's access.
 */
package org.rentario.ecm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.AbstractContent;
import org.rentario.base.AbstractTask;
import org.rentario.base.AclEntry;
import org.rentario.base.DoceACL;
import org.rentario.base.DoceAccessedByFlow;
import org.rentario.base.DoceContainer;
import org.rentario.base.DoceContent;
import org.rentario.base.DoceEventListener;
import org.rentario.base.DoceMessage;
import org.rentario.base.DoceRoutin;
import org.rentario.base.DoceSearcheble;
import org.rentario.base.DoceSiteProfile;
import org.rentario.base.DoceWorkFlow;
import org.rentario.base.Rentario;
import org.rentario.base.RunTypes;
import org.rentario.delegation.DoceDelegation;
import org.rentario.dir.Contact;
import org.rentario.dir.DirName;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;
import org.rentario.dir.Group;
import org.rentario.dir.WorkCalendar;
import org.rentario.jdbc.AbstractSelect;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.AclTable;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.rentario.jdbc.tables.TasksTable;
import org.rentario.lifecycle.EcmSystem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only caches and the pending workflow step; the stored columns live in AbstractTask. The
 * package-private and protected constructors build unsaved tasks in memory, while the ResultSet
 * constructor rebuilds one from a query row produced by the getTable selects used throughout this
 * class.
 */
public class DoceTask extends AbstractTask implements DoceAccessedByFlow, DoceContainer,
		DoceSearcheble {
	private static final long serialVersionUID = 1L;
	/**
	 * Set only when a row is loaded as history; save() and transfer() throw while it is true.
	 */
	private boolean unmodifiable = false;

	/*
	 * Defined REQUEST types
	 */
	public static final int REQUEST_NO = 0;
	/**
	 * Codes 1 to 6 and 10 are steps save() carries out itself; after them the stored RequestType
	 * is reset to REQUEST_NO, except PROCESS_DELETE, which stores its own code. Codes 7 to 9 are
	 * the executor's requests to the controller, and save() stores their code as RequestType so
	 * getRequestType shows what is pending.
	 */
	public static final int PROCESS_DELIVER = 1;
	public static final int PROCESS_BACK = 2;
	public static final int PROCESS_COMPLITE = 3;
	public static final int PROCESS_CANCEL = 4;
	public static final int PROCESS_DATECHANGED = 5;
	public static final int PROCESS_DELETE = 6;
	public static final int REQUEST_DATECHANGE = 7;
	public static final int REQUEST_CANCEL = 8;
	public static final int REQUEST_COMPLITE = 9;
	public static final int PROCESS_UNCOMPLITE = 10;
	/**
	 * Private because only delegateTo and delegateCtrl select these steps.
	 */
	private static final int PROCESS_DELEGATE_TO = 11;
	private static final int PROCESS_DELEGATE_CTRL = 12;

	/**
	 * Sends deadline reminders without touching the status; it lies outside the 0 to 12 range of
	 * the other steps.
	 */
	public static final int PROCESS_ALERT = 100;

	/**
	 * The step the next save() will perform. 0 (REQUEST_NO) makes save() skip the switch, and
	 * fillDefaults starts new tasks at PROCESS_DELIVER. The deliver methods reset it to REQUEST_NO
	 * only inside their guarded branch, and redirectionJustDone resets it when the recipient
	 * belongs to another site.
	 */
	private int processingTask = 0;

	/**
	 * Importance levels; fillDefaults gives every new task IMP_NORM.
	 */
	public static final int IMP_HIGH = 1;
	public static final int IMP_NORM = 2;
	public static final int IMP_LOW = 3;

	/**
	 * Set by setExecutor(Group). While it is set and no Employee executor resolves, the task
	 * counts as a group task, and save() expands it with createTasksForGroup, which clears it on
	 * success.
	 */
	private Group toGroup = null;

	/**
	 * Statuses are compared as numbers elsewhere. Above S_DONE counts as closed in
	 * computeNextAlert and deliverAlert, below S_COMPLITED counts as open in getUserTasksTable and
	 * hasUncomplited, and setAccepted only raises a status that is below S_ACCEPTED.
	 */
	public static final int S_DELIVERY = 0;
	public static final int S_DELIVERED = 1;
	public static final int S_ACCEPTED = 2;
	public static final int S_DONE = 3;
	public static final int S_COMPLITED = 4;
	public static final int S_UNCOMPLITED = 5;
	public static final int S_CANCELED = 6;
	public static final int S_DELETED = 7;

	/**
	 * Transient, so after deserialization both are null and getByContent and getParentTask reload
	 * them on first use.
	 */
	private transient DoceContent parentContent = null;
	private transient DoceTask parentTask = null;

	/**
	 * Fills no defaults; createTasksForGroup sets every field on such a task explicitly before
	 * storing it.
	 */
	DoceTask() throws DoceException {
		super(DoceClass.TASK);
	}
	
	/**
	 * A routine, when given, supplies the routine id and the run type. With null the run type is
	 * left as set by fillDefaults and the superclass.
	 */
	protected DoceTask(DoceContent doc, DoceRoutin routin) throws DoceException{
		super(DoceClass.TASK);
		setByContent(doc);
		fillDefaults();
		if (routin != null) {
			setRoutinID(routin.getId());
			setRunType(routin.getType());
		}
	}

	/**
	 * Same as the routine constructor, but the run type is supplied directly.
	 */
	protected DoceTask(DoceContent doc, RunTypes rt) throws DoceException{
		super(DoceClass.TASK);
		setByContent(doc);
		fillDefaults();
		setRunType(rt);
	}

	/**
	 * Copies the content's universal id and display name, which getURL and getDisplayName later
	 * read, and stores the content's LID as this task's parent LID.
	 */
	private void setByContent(DoceContent doc) throws DoceException {
		parentContent = doc;
		doc_uid_s = doc.getUniversalID();
		doc_title = doc.getDisplayName();
		super.setParentLid(doc.getLID());
	}

	/**
	 * A sub-task shares the parent's content, records the parent's LID and thread LID, and caches
	 * the parent so getParentTask needs no query.
	 */
	protected DoceTask(DoceTask parentTask) throws DoceException{
		super(DoceClass.TASK);
		setByContent(parentTask.getByContent());
		fillDefaults();
		setParentTask(parentTask);
		setThreadLID(parentTask.getThreadLID());
		this.parentTask = parentTask;
	}

	/**
	 * The current user must be known: it becomes modifier, author and controller. Each cached role
	 * setter also writes the ACL entry through the superclass. Alert lead is 3 steps of the
	 * executor's WorkCalendar, as used by computeNextAlert.
	 */
	private void fillDefaults() throws DoceException {
		this.setCreated(new Date(System.currentTimeMillis()));
		this.setWfTask(PROCESS_DELIVER);
		this.setStatus(DoceTask.S_DELIVERY);
		super.setModifierLid(Rentario.getCurrentUser().getLID());
		this.setStartDate(new Date());
		this.setImportance(IMP_NORM);
		this.setAlertBefore(3);
		this.setProcent(0);
		setAuthor(Rentario.getCurrentUser());
		setController(Rentario.getCurrentUser());
	}
	
	/**
	 * Reads the current row (ISHISTORY 0) for a task LID and returns null when none matches.
	 * Unlike find, it makes no access check.
	 */
	static DoceTask get(int taskLid) throws DoceException {
		DoceTask ret = null;
		TasksTable tasks = new TasksTable();
		AbstractTable select = getTable(
				 tasks,
				 new ContentTable(),
				 new ContentTable(),
				 new SubjectsTable()
				 );
		select.getWhere()
			.addEqual(tasks, TasksTable.ITEMS.LID, taskLid)
			.addEqual(tasks, TasksTable.ITEMS.ISHISTORY, 0);
		PreparedStatement st = select.prepareSelect();
		try {
			try {
				ResultSet rs = st.executeQuery();
				if (rs.first()) {
					// Only the first row is used; the LID filter leaves at most one current row.
					ret = new DoceTask(rs, false);
				}
				rs.close();
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			// Any SQLException from the query or from closing is wrapped, and the statement is
			// still closed by the inner finally.
			throw new DoceException("", e);
		}
		return ret;
	}
	
	/**
	 * Matches the task's class id and uid bytes on the task's own content row, and only current
	 * rows.
	 */
	protected static DoceTask find(DoceUID taskUid) throws DoceException{
		DoceTask ret = null;
		TasksTable tasks = new TasksTable();
		ContentTable tcnt = new ContentTable();
		AbstractTable select = getTable(
				 tasks,
				 tcnt,
				 new ContentTable(),
				 new SubjectsTable()
				 );
		select.getWhere()
			.addEqual(tcnt, ContentTable.ITEMS.CLASS_ID, taskUid.getClassID())
			.addEqual(tcnt, ContentTable.ITEMS.UID, taskUid.getBytes())
			.addEqual(tasks, TasksTable.ITEMS.ISHISTORY, 0);
		PreparedStatement st = select.prepareSelect();
		try {
			try {
				ResultSet rs = st.executeQuery();
				if(rs.first()) ret = new DoceTask(rs, false);
				rs.close();
			} finally {
				st.close();
			}
		} catch(SQLException e) {
			throw new DoceException("", e);
		}
		// The background threads' system user (EcmSystem) reads every task, as a superuser does.
		if (ret != null && !(Rentario.getCurrentUser() instanceof EcmSystem) && ret.getCurrentAccess(Rentario.getCurrentUser()) < 10) ret = null;
		return ret;
	}

	/**
	 * AbstractTask reads the shared columns. isHistory only decides whether the instance becomes
	 * read-only.
	 */
	DoceTask(ResultSet rs, boolean isHistory) throws DoceException, SQLException {
		super(rs);
		try {
			if (isHistory) {
				loadFromHistory(rs);
			} else {
				loadFromResultSet(rs);
			}
		} catch (SQLException s) {
			throw new DoceException("SQL", s);
		}
	}

	/**
	 * History rows are snapshots, so any later save() or transfer() on them throws.
	 */
	private void loadFromHistory(ResultSet rs) throws SQLException, DoceException {
		this.unmodifiable = true;
	}

	private void loadFromResultSet(ResultSet rs) throws SQLException, DoceException {
	}

	/**
	 * Caching here lets getFrom return this Employee without reading the ACL that the superclass
	 * call has just updated.
	 */
	public void setAuthor(Employee to) throws DoceException {
		cachedManager = to;
		super.setAuthor(to);
	}

	public void setController(Employee to) throws DoceException {
		cachedController = to;
		super.setController(to);
	}

	public void setExecutor(Employee to) throws DoceException {
		cachedExecutor = to;
		super.setExecutor(to);
	}

	/**
	 * Drops the cached Employee so getTo reads the ACL again. A group entry there is not of USER
	 * class, so getTo then returns null and isTempoparyGroupTask becomes true.
	 */
	public void setExecutor(Group gr) throws DoceException {
		cachedExecutor = null;
		this.toGroup = gr;
		super.setExecutor(gr);
	}

	/**
	 * toGroup is an instance field set only by setExecutor(Group), so a task loaded from the
	 * database never counts as a group task here.
	 */
	protected boolean isTempoparyGroupTask() throws DoceException {
		if (getTo() == null && toGroup != null)
			return true;
		else
			return false;
	}

	/**
	 * Role caches filled by the setters or by the getters below; a null cache makes the getter
	 * consult the ACL again.
	 */
	private Employee cachedExecutor = null;
	private Employee cachedManager = null;
	private Employee cachedController = null;
	
	/**
	 * Uses the first MANAGER ACL entry. It loads and caches the Employee only when that entry's
	 * universal id has the USER class, so a group author or an empty list yields null, and nothing
	 * is cached for the next call.
	 */
	public Employee getFrom() throws DoceException {
		if (this.cachedManager != null)	return this.cachedManager;
		DirName first = null;
		if (first == null) {
			Vector<AclEntry> entries = super.getACL4(DoceACL.PLAINS.MANAGER);
			if (!entries.isEmpty()) first = entries.firstElement(); 
		}
		if(first != null
				&& first.getUniversalID().getClassID() == DoceClass.USER.getId()
		) {
			this.cachedManager = (Employee) Directory.load(first.getUniversalID());
			return this.cachedManager;
		} else return null;
	}

	/**
	 * Same lookup as getFrom, for the first EXECUTOR entry. A null result is what marks a task
	 * with a group executor.
	 */
	public Employee getTo() throws DoceException {
		if (cachedExecutor != null)	return cachedExecutor;
		DirName first = null;
		if (first == null) {
			Vector<AclEntry> entries = super.getACL4( DoceACL.PLAINS.EXECUTOR);
			if (!entries.isEmpty()) first = entries.firstElement();
		}
		if(first != null
				&& first.getUniversalID().getClassID() == DoceClass.USER.getId()
		) {
			this.cachedExecutor = (Employee) Directory.load(first.getUniversalID());
			return this.cachedExecutor;
		} else return null;
	}

	/**
	 * Same lookup as getFrom, for the first CONTROLLER entry. deliverNewTask and fillMessage
	 * dereference the result, so a task that sends notices needs a USER controller.
	 */
	public Employee getController() throws DoceException {
		if (this.cachedController != null) return this.cachedController;
		DirName first = null;
		if (first == null) {
			Vector<AclEntry> entries = super.getACL4( DoceACL.PLAINS.CONTROLLER);
			if (!entries.isEmpty()) first = entries.firstElement();
		}
		if(first != null
			&& first.getUniversalID().getClassID() == DoceClass.USER.getId()
		) {
			this.cachedController = (Employee) Directory.load(first.getUniversalID());
			return this.cachedController;
		} else return null;
	}

	/**
	 * Picks the DELEGATED_MANAGER entry with the earliest modified time that is before now; for
	 * entries modified at 10:00 and 09:00 it returns the 09:00 one. Only strictly earlier times
	 * replace the choice, so a tie keeps the first entry. With no such entry it falls back to the
	 * first MANAGER entry, which may be a group. Nothing is cached.
	 */
	public DirName getInitialFrom() throws DoceException {
		Vector<AclEntry> entries = getACL4(
				 DoceACL.PLAINS.DELEGATED_MANAGER
				);
		Timestamp m = new Timestamp(System.currentTimeMillis());
		DirName firstAuthor = null;
		for (AclEntry entry:entries) {
			if (m.after(entry.getModified())) {
				m = entry.getModified();
				firstAuthor = entry;
			}
		}
		if (firstAuthor == null) {
			entries = getACL4( DoceACL.PLAINS.MANAGER);
			if (!entries.isEmpty()) firstAuthor = entries.firstElement();
		}
		return firstAuthor;
	}

	/**
	 * Same earliest-entry rule as getInitialFrom, applied to DELEGATED_EXECUTOR with EXECUTOR as
	 * the fallback.
	 */
	public DirName getInitialTo() throws DoceException {
		Vector<AclEntry> entries = getACL4(
				 DoceACL.PLAINS.DELEGATED_EXECUTOR
				);
		Timestamp m = new Timestamp(System.currentTimeMillis());
		DirName firstAuthor = null;
		for (AclEntry entry:entries) {
			if (m.after(entry.getModified())) {
				m = entry.getModified();
				firstAuthor = entry;
			}
		}
		if (firstAuthor == null) {
			entries = getACL4( DoceACL.PLAINS.EXECUTOR);
			if (!entries.isEmpty()) firstAuthor = entries.firstElement();
		}
		return firstAuthor;
	}
	
	/**
	 * A task still waiting for first delivery keeps PROCESS_DELIVER, so the new executor gets the
	 * ordinary new-task notice. Otherwise save() will notify the new executor and delete the
	 * notices held by delegated executors.
	 */
	public void delegateTo(Employee emp) throws DoceException {
		setExecutor(emp);
		if (processingTask != PROCESS_DELIVER) processingTask = PROCESS_DELEGATE_TO;
	}

	/**
	 * Same earliest-entry rule as getInitialFrom, applied to DELEGATED_CONTROLLER with CONTROLLER
	 * as the fallback.
	 */
	public DirName getInitialCtrl() throws DoceException {
		Vector<AclEntry> entries = getACL4(
				 DoceACL.PLAINS.DELEGATED_CONTROLLER
				);
		Timestamp m = new Timestamp(System.currentTimeMillis());
		DirName firstAuthor = null;
		for (AclEntry entry:entries) {
			if (m.after(entry.getModified())) {
				m = entry.getModified();
				firstAuthor = entry;
			}
		}
		if (firstAuthor == null) {
			entries = getACL4( DoceACL.PLAINS.CONTROLLER);
			if (!entries.isEmpty()) firstAuthor = entries.firstElement();
		}
		return firstAuthor;
	}
	
	/**
	 * As delegateTo, but for the controller; the step chosen here makes save() send only the
	 * control notice.
	 */
	public void delegateCtrl(Employee emp) throws DoceException {
		setController(emp);
		if (processingTask != PROCESS_DELIVER) processingTask = PROCESS_DELEGATE_CTRL;
	}

	/**
	 * Loaded lazily by the stored document universal id; tasks built from a row have no content
	 * until this is called.
	 */
	public DoceContent getByContent() throws DoceException {
		if (this.parentContent == null) {
			this.parentContent = ECM.getContent(this.doc_uid_s);
		}
		return parentContent;
	}
	
	protected int getDocLID() {
		return super.getParentLid();
	}

	/**
	 * A parent task LID of 0 means the task is top-level. The parent is read with get, so no
	 * access check applies, and it is cached.
	 */
	public DoceTask getParentTask() throws DoceException {
		if (super.getParentTaskLID() != 0){
			if (this.parentTask == null)
				this.parentTask = DoceTask.get(getParentTaskLID());
			return this.parentTask;
		} else return null;
	}

	private void setParentTask(DoceTask task) {
		super.setParentTaskLID(task.getLocalID());
		super.setThreadLID(task.getThreadLID());
	}

	/**
	 * The subject goes both to the brief column, which lists and search read, and to the "task"
	 * data XML, which getSubject reads.
	 */
	public void setSubject(String subject) throws DoceException {
		super.setSubjectBrief(subject);
		this.getData("task").setString("Subject", subject);
	}

	public String getSubject() throws DoceException {
		return this.getData("task").getString("Subject");
	}

	/**
	 * A routine id of 0 means the task was not raised by a routine; otherwise a fresh DoceRoutin
	 * is built on each call.
	 */
	public DoceRoutin getRoutin() throws DoceException {
		if (super.getRoutinID() == 0)
			return null;
		return new DoceRoutin(super.getRoutinID());
	}

	/**
	 * Report, review comment and request comment all overwrite the same text brief, so the brief
	 * holds whichever of them was written last; each full text is kept separately in the XML.
	 */
	public void setReport(String report) throws DoceException {
		super.setTextBrief(report);
		this.getData("task").setString("Report", report);
	}

	public String getReport() throws DoceException {
		return this.getData("task").getString("Report");
	}

	public void setReviewComment(String comment) throws DoceException {
		super.setTextBrief(comment);
		this.getData("task").setString("ReviewComment", comment);
	}

	public String getReviewComment() throws DoceException {
		return this.getData("task").getString("ReviewComment");
	}

	/**
	 * Private because save() alone decides what request is recorded.
	 */
	private void setRequestType(int type) throws DoceException {
		this.getData("task").setInteger("RequestType", type);
	}

	public int getRequestType() throws DoceException {
		return this.getData("task").getInteger("RequestType");
	}

	public void setRequestComment(String comment) throws DoceException {
		super.setTextBrief(comment);
		this.getData("task").setString("RequestComment", comment);
	}

	public String getRequestComment() throws DoceException {
		return this.getData("task").getString("RequestComment");
	}

	/**
	 * Performs the pending step and then stores the task; a pending delegated copy is saved last.
	 * An Employee executor must be set beforehand unless the task has a group executor, because
	 * the control date and alert code read its calendar.
	 */
	public void save() throws DoceException {
		DoceTask delegatedTask = null;

		if (unmodifiable) throw new DoceException("Try to modify history record");

		if (super.getControlDate() == null) {
			int def = getDefaultDays(getRunType());
			if (!isTempoparyGroupTask()) {
				super.setControlDate(getTo().getWorkCalendar()
						.add(new Date(), def));
			} else {
				Calendar today = Calendar.getInstance();
				today.set(Calendar.HOUR_OF_DAY, 0);
				today.set(Calendar.MINUTE, 0);
				today.set(Calendar.SECOND, 0);
				today.add(Calendar.DAY_OF_YEAR, def);
				super.setControlDate(today.getTime());
			}
		}
		try {
			Connection c = Rentario.getConnection();
			// With no pending step the record is only stored.
			if (processingTask != REQUEST_NO) {
				switch (processingTask) {
				// A standing delegation of the executor is looked up only for a single Employee
				// executor.
				case PROCESS_DELIVER:
					if (!isTempoparyGroupTask()) {
						DoceDelegation delegation = new DoceDelegation(this);
						if (delegation.getTo() != null) {
							// For READ tasks the original stays with the executor, and its control
							// date runs from the delegation's end date plus the READ default.
							// Unless the task is confidential, a READ copy for the deputy is built
							// and saved after this task.
							if(RunTypes.READ.equals(getRunType())) {
								if (delegation.getToDate() != null)
									super.setControlDate(getTo()
											.getWorkCalendar().add(delegation.getToDate(),
													getDefaultDays(RunTypes.READ)));
								if (!isConfidential()){
									delegatedTask = new DoceTask(this);
									delegatedTask.setRunType(RunTypes.READ);
									delegatedTask.setRoutinID(this.getRoutinID());
									delegatedTask.setAuthor(this.getFrom());
									delegatedTask
											.setExecutor(delegation.getTo());
									delegatedTask.setSubject(this
											.getSubject());
									delegatedTask.setControlDate(this
											.getControlDate());
									delegatedTask.setController(delegation
											.getCtrl() == null ? this
											.getController() : delegation
											.getCtrl());
								}
							} else {
								setRunType(delegation.getRunType());
								setExecutor(delegation.getTo());
							}
						}
						if (delegation.getCtrl() != null) {
							setController(delegation.getCtrl());
						}
					}
					setRequestType(REQUEST_NO);// to complete request
					setStatus(S_DELIVERY);
					deliverNewTask(c);
					break;
				// The pending request is read before it is cleared so deliverTaskBack can word the
				// rejection for it.
				case PROCESS_BACK:
					int reqType = getRequestType();
					setRequestType(REQUEST_NO);// to complete request
					setStatus(S_DELIVERY);
					deliverTaskBack(c, reqType);
					break;
				case PROCESS_COMPLITE:
					setRequestType(REQUEST_NO);// to complete request
					setStatus(S_COMPLITED);
					deliverComplite(c);
					break;
				case PROCESS_CANCEL:
					setRequestType(REQUEST_NO);// to complete request
					setStatus(S_CANCELED);
					deliverCancel(c);
					break;
				case PROCESS_DATECHANGED:
					setRequestType(REQUEST_NO);// to complete request
					setStatus(S_DELIVERY);
					deliverDateChanged(c);
					break;
				case PROCESS_UNCOMPLITE:
					setRequestType(REQUEST_NO);// to complete request
					setStatus(S_UNCOMPLITED);
					deliverComplite(c);
					break;
				// deliverDeleteFromSources stores the row itself and marks the task invalid, so
				// the update block below is skipped.
				case PROCESS_DELETE:
					setRequestType(processingTask);// to request
					setStatus(S_DELETED);
					deliverDeleteFromSources(c);
					break;
				case REQUEST_DATECHANGE:
					setRequestType(processingTask);// to request
					deliverRequestForDateChange(c);
					break;
				case REQUEST_CANCEL:
					setRequestType(processingTask);// to request
					deliverRequestForCancel(c);
					break;
				// S_DONE is set first, and deliverRequestForComplite may raise it to S_COMPLITED
				// depending on the run type.
				case REQUEST_COMPLITE:
					setRequestType(processingTask);// to request
					setStatus(S_DONE);
					deliverRequestForComplite(c);
					break;
				// The new executor gets a normal new-task notice, and any notice still addressed
				// to a delegated executor is removed.
				case PROCESS_DELEGATE_TO:
					setRequestType(REQUEST_NO);// to complete request
					setStatus(S_DELIVERY);
					deliverNewTask(c);
					for (AclEntry delegateTo : super.getACL4( DoceACL.PLAINS.DELEGATED_EXECUTOR)){
						deleteMessage(delegateTo, c);
					}
					break;
				// The control notice names the new controller as both sender and recipient.
				case PROCESS_DELEGATE_CTRL:
					setRequestType(REQUEST_NO);// to complete request
					fillMessage("mNewCtrl", getController(),
							getController(), "На контроль: "
									+ getSubjectInShort(64), c);
					for (AclEntry delegateCtrl : super.getACL4( DoceACL.PLAINS.DELEGATED_CONTROLLER)){
						deleteMessage(delegateCtrl, c);
					}
					break;
				case PROCESS_ALERT:
					setRequestType(REQUEST_NO);// to complete request
					deliverAlert(c);
					break;
				}
				// Skipped for deleted (invalid) tasks and for group tasks, which have no single
				// executor calendar.
				if (isValid() && !isTempoparyGroupTask()) {
					computeNextAlert();
				}
			}

			// A group task is never stored as one record; only its per-member copies are written.
			if (isTempoparyGroupTask()) {
				createTasksForGroup(c);
			} else if (isValid()) {
				// Autocommit is switched off only when it was on, so a caller's open transaction
				// is not committed early by the restore in finally.
				boolean autoCommit = c.getAutoCommit();
				if (autoCommit) c.setAutoCommit(false);
				boolean wasNew = isNew();
				try {
					super.update(true);
					// A new task's notices were stored before it had its LID.
					if (wasNew) DoceMessage.setLink(this, c);
					c.commit();
				} catch (SQLException ee) {
					c.rollback();
					throw ee;
				} finally {
					if (autoCommit) c.setAutoCommit(true);
				}
			}
			// The deputy's copy goes through its own save(), which runs its own PROCESS_DELIVER
			// step.
			if (delegatedTask != null) {
				delegatedTask.save();
			}
		} catch (SQLException e) {
			throw new DoceException("Не могу сохранить задачу", e);
		}
	}

	/**
	 * Cleared only by deliverDeleteFromSources; save() then skips both the update and the
	 * next-alert step.
	 */
	private boolean valid = true;
	public boolean isValid(){
		return this.valid;
	}

	private void setValid(boolean val){
		this.valid = val;
	}


	/**
	 * Walks the group's member cursor on the given connection and makes one stored task per USER
	 * member; other kinds of member are skipped. Each copy takes this task's fields, delegated ACL
	 * entries, "task" XML and attached contents, and the copies share one transaction that is
	 * rolled back on any SQLException. Clearing toGroup afterwards stops the instance counting as
	 * a group task.
	 */
	private void createTasksForGroup(Connection c) throws SQLException, DoceException {
		boolean autoCommit = c.getAutoCommit();
		if (autoCommit) c.setAutoCommit(false);
		try {
			while (this.toGroup.hasNextUser(c)) {
				DoceUID toUnid = toGroup.nextUserId(c);
				if(toUnid.getClassID() == DoceClass.USER.getId()) {
					DoceTask newTask = new DoceTask();
					if (super.getParentLid() != 0)
						newTask.setParentTaskLID(this.getParentTaskLID());
					newTask.setParentLid(this.getDocLID());
					newTask.setReviewVersion(this.getReviewVersion());
					newTask.setAlertBefore(this.getAlertBefore());
					newTask.setAuthor(getFrom());
					// Delegated manager entries are copied with their level and plain so earlier
					// delegates keep their access on each member's copy.
					for (AclEntry entry : this.getACL4(
							 DoceACL.PLAINS.DELEGATED_MANAGER
							))
						newTask.setAccessByTask(entry, entry
								.getAccessLevel(), entry.getPlain(), this.getByContent());
					newTask.setConfidential(this.isConfidential());
					newTask.setControlDate(this.getControlDate());
					newTask.setController(this.getController());
					for (AclEntry entry : this.getACL4(
							 DoceACL.PLAINS.DELEGATED_CONTROLLER
							))
						newTask.setAccessByTask(entry, entry
								.getAccessLevel(), entry.getPlain(), this.getByContent());
					newTask.setCreated(this.getCreated());
					newTask.setCreatorLid(this.getCreatorLid());
					newTask.setDateChangeDenied(this.isDateChangeDenied());
					newTask.setExecutor((Employee) Directory.load(toUnid));
					for (AclEntry entry : this.getACL4(
							 DoceACL.PLAINS.DELEGATED_EXECUTOR
							))
						newTask.setAccessByTask(entry, entry
								.getAccessLevel(), entry.getPlain(), this.getByContent());
					newTask.setImportance(this.getImportance());
					newTask.setModified(new Date());
					newTask.setModifierLid(this.getModifierLid());
					newTask.setNextAlert(this.getNextAlert());
					newTask.setProcent(this.getProcent());
					newTask.setRoutinID(this.getRoutinID());
					newTask.setRunType(this.getRunType());
					newTask.setStartDate(this.getStartDate());
					newTask.setStatus(this.getStatus());
					newTask.setSubjectBrief(this
							.getSubjectBrief());
					newTask.setTextBrief(this.getTextBrief());
					// Copying the whole XML carries subject, report, review and request fields
					// across in one step.
					newTask.getData("task").setXmlContent(
							this.getData("task").getDocument(), "task");
					newTask.update(false);
					// Attached contents are looked up by this task, which is not stored, and
					// attached to each copy.
					for (DoceContent dc : ECM.getContent(this, 0, 0)){
						ECM.putContent(dc, newTask);
					}
				}
			}
			c.commit();
			this.toGroup = null;
		} catch (SQLException ee) {
			c.rollback();
			throw ee;
		} finally {
			if (autoCommit) c.setAutoCommit(true);
		}
	}

	/**
	 * Exposes the pending step; callers set it with setWfTask before calling save().
	 */
	public int getWfTask() {
		return processingTask;
	}

	public void setWfTask(int t) {
		processingTask = t;
	}

	public int getHomeDepartmentLID() {
		return super.getHomeDepartmentLid();
	}

	protected boolean checkDocumentComplectation() {
		boolean isComplite = false;
//TODO define rules for document complektness
		isComplite = true;
		return isComplite;
	}

	/**
	 * Returns true when delivery must not happen on this site: for a null user, or for a user
	 * whose home site differs from the current one. Only the second case clears the pending step.
	 */
	protected boolean redirectionJustDone(Employee nUser, Connection c)
		throws DoceException {
		if(nUser == null) return true;
		boolean homeSite = (Rentario.getSiteId() == nUser.getHomeSiteId());
		if (!homeSite) {
			setWfTask(REQUEST_NO);
			return true;
		} else return false;
	}

	/**
	 * Only an Employee recipient gets a message, and only "mRequest" types show the sender. The
	 * sender must not be null, because it is compared with the current user. Listeners for status
	 * changes, first on the task and then on its document, get an informational copy unless they
	 * are the current user, the sender or the recipient, were already informed, or have access
	 * below 10.
	 */
	protected void fillMessage(String mType, Contact sender, 
			Contact recipient, String message, Connection c) throws DoceException {
		if (recipient == null || !(recipient instanceof Employee))
			return;
		DoceMessage m = new DoceMessage((Employee) recipient, this, c);
		if (mType.startsWith("mRequest"))
			m.setSender(sender);
		m.setMessage(message);
		m.send(c);
		Vector<Employee> infoSended = new Vector<Employee>();
		infoSended.add(Rentario.getCurrentUser());
		if (!sender.equals(Rentario.getCurrentUser()) 
			&& sender instanceof Employee
		) infoSended.add((Employee) sender);
		infoSended.add((Employee) recipient);
		for (DoceEventListener l: DoceEventListener.getForStatusChange(this.getLocalID())){
			if (infoSended.contains(l.getRequestor()))
				continue;
			if (this.getCurrentAccess(l.getRequestor()) < 10)
				continue;
			m = new DoceMessage(l.getRequestor(), this, c);
			m.setMessage("Для информации: " + message);
			m.send(c);
			infoSended.add(l.getRequestor());
			// Task-level listeners are dropped once the task reaches S_COMPLITED or later;
			// document-level listeners below are kept.
			if (getStatus() >= S_COMPLITED) l.remove();
		}
		for (DoceEventListener l: DoceEventListener.getForStatusChange(this.getDocLID())){
			if (infoSended.contains(l.getRequestor()))
				continue;
			if (this.getCurrentAccess(l.getRequestor()) < 10)
				continue;
			m = new DoceMessage(l.getRequestor(), this, c);
			m.setMessage("Для информации: " + message);
			m.send(c);
			infoSended.add(l.getRequestor());
		}
		infoSended.clear();
	}

	/**
	 * Failures are printed and swallowed, so removing an old notice never aborts save().
	 */
	private void deleteMessage(DirName to, Connection c) {
		if (to == null) return;
		try {
			DoceMessage mess = DoceMessage.find(to, this, c);
			if (mess != null) mess.delete(c);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cuts to len-4 characters plus "...", giving len-1 characters; a 100-character subject with
	 * len 64 becomes 60 characters plus "...". Shorter or null subjects are returned as they are,
	 * and len must be at least 4.
	 */
	public String getSubjectInShort(int len) {
		String v = super.getSubjectBrief();
		if (v != null && v.length() > len)
			v = v.substring(0, len - 4) + "...";
		return v;
	}

	/**
	 * When delivery is allowed, the executor gets the new-task notice from the author. The
	 * controller gets a control notice unless it is the current user or the author, and the task
	 * then becomes S_DELIVERED with no pending step.
	 */
	protected void deliverNewTask(Connection c) throws DoceException {
		if (!redirectionJustDone(getTo(), c) && checkDocumentComplectation()) {
			fillMessage("mNewTask", getFrom(), getTo(), getSubjectInShort(64), c);
			if (!getController().equals(Rentario.getCurrentUser())
					&& !getController().equals(getFrom())) {
				fillMessage("mNewCtrl", getFrom(), getController(),
						"На контроль: " + getSubjectInShort(64), c);
			}
			setStatus(S_DELIVERED);
			setWfTask(REQUEST_NO);
		}
	}

	/**
	 * Closed tasks get no alert, and tasks not yet started alert at their start date. Otherwise
	 * the first future one of these is chosen, each counted on the executor's WorkCalendar:
	 * control date minus alertBefore, control date minus 1, or now plus 1. For a control date on
	 * Friday with alertBefore 3 and now on Wednesday, the first point is already past and Thursday
	 * is chosen.
	 */
	private void computeNextAlert() throws DoceException {
		Date now = new Date();
		Date alert;
		if (getStatus() > S_DONE) {
			alert = null;
			setNextAlert(alert);
		} else if (this.getStartDate().after(now)) {
			alert = this.getStartDate();
			setNextAlert(alert);
		} else {
			Date alert1 = getTo().getWorkCalendar().add(getControlDate(),
					0 - getAlertBefore());
			Date alert2 = getTo().getWorkCalendar().add(getControlDate(), -1);
			if (alert1.after(now))
				alert = alert1;
			else if (alert2.after(now))
				alert = alert2;
			else
				alert = getTo().getWorkCalendar().add(now, 1);
			setNextAlert(alert);
		}
	}

	/**
	 * Uses the same points as computeNextAlert to pick one of four tiers. Before the first point
	 * only the executor is reminded, and a task in S_DONE is skipped. Before the second, the
	 * notice names the control date and time for executor and controller. Before the control date
	 * the controller is also told, and once it has passed the author is told too, when an
	 * Employee.
	 */
	private void deliverAlert(Connection c) throws DoceException {
		if (getStatus() > S_DONE) return;
		Date now = new Date();
		Date alert1 = getTo().getWorkCalendar().add(getControlDate(),
				0 - getAlertBefore());
		Date alert2 = getTo().getWorkCalendar().add(getControlDate(), -1);
		StringBuffer mess = new StringBuffer();
		Vector<Employee> infoSended = new Vector<Employee>();
		if (alert1.after(now)) {
			if (getStatus() == S_DONE) return;
			mess.append("Необходимо начать работы по задаче: ");
			infoSended.add(getTo());
		} else if (alert2.after(now)) {
			DateFormat dfd = DateFormat.getDateInstance(DateFormat.SHORT);
			DateFormat dft = DateFormat.getTimeInstance(DateFormat.SHORT);
			mess.append(dfd.format(getControlDate())).append(" в ").append(dft.format(getControlDate()))
					.append(" истекает срок исполнения: ");
			infoSended.add(getTo());
			infoSended.add(getController());
		} else if (getControlDate().after(now)) {
			mess.append("Истекает срок исполнения: ");
			infoSended.add(getTo());
			infoSended.add(getController());
		} else {
			mess.append("ВНИМАНИЕ!!! Истёк срок исполнения: ");
			infoSended.add(getTo());
			infoSended.add(getController());
			Contact from = getFrom();
			if (from instanceof Employee ) 
				infoSended.add((Employee) from);
		}
		mess.append(getSubjectInShort(64)); 
		for (Employee recipient : infoSended) {
			DoceMessage m = new DoceMessage(recipient, this, c);
			m.setMessage(mess.toString());
			m.send(c);
		}
		// Overdue listeners get copies under the same skip rules as in fillMessage.
		for (DoceEventListener l: DoceEventListener.getForOverdue(this.getLocalID())){
			if (infoSended.contains(l.getRequestor()))
				continue;
			if (this.getCurrentAccess(l.getRequestor()) < 10)
				continue;
			DoceMessage m = new DoceMessage(l.getRequestor(), this, c);
			m.setMessage("Для информации: " + mess.toString());
			m.send(c);
			infoSended.add(l.getRequestor());
			if (getStatus() >= S_COMPLITED) l.remove();
		}
		for (DoceEventListener l: DoceEventListener.getForOverdue(this.getDocLID())){
			if (infoSended.contains(l.getRequestor()))
				continue;
			if (this.getCurrentAccess(l.getRequestor()) < 10)
				continue;
			DoceMessage m = new DoceMessage(l.getRequestor(), this, c);
			m.setMessage("Для информации: " + mess.toString());
			m.send(c);
			infoSended.add(l.getRequestor());
		}
		infoSended.clear();
	}

	/**
	 * Runs when the controller rejects a request or returns the work. reqType picks the opening
	 * text, and the request comment and short subject follow. The notice goes from controller to
	 * executor, and the controller's own notice for the task is removed.
	 */
	private void deliverTaskBack(Connection c, int reqType) throws DoceException{
		if (!redirectionJustDone(this.getTo(), c)
				&& checkDocumentComplectation()) {
			StringBuffer mess = new StringBuffer();
			switch (reqType) {
			case REQUEST_DATECHANGE:
				mess.append("Запрос на изменение сроков отклонён: ");
				break;
			case REQUEST_CANCEL:
				mess.append("Запрос на отмену задания отклонён: ");
				break;
			default:
				mess.append("Задача вернулась на доработку: ");
			}
			if (getRequestComment() != null)
				mess.append(getRequestComment());

			fillMessage("mNewTask", this.getController(), this.getTo(),
					mess.append('\n').append(getSubjectInShort(64)).toString(),
					c);
			setStatus(S_DELIVERED);
			setWfTask(REQUEST_NO);
			deleteMessage(this.getController(), c);
		}
	}

	private void deliverComplite(Connection c) throws DoceException{
		if (!redirectionJustDone(this.getTo(), c)
				&& checkDocumentComplectation()) {
			setClosed(this.getModified());
			if (this.getByContent() instanceof DoceDocument)
				new DoceWorkFlow((DoceDocument) this.getByContent(),
						this, this.getTo()).doActionOnTask();
			if (this.getRunType().equals(RunTypes.TODO)) {
				if (getStatus() == S_COMPLITED)
					fillMessage("mCompliteOk", this.getController(),
							this.getTo(),
							"Отчёт утверждён - задача выполнена", c);
				else
					fillMessage("mCompliteOk", this.getController(),
							this.getTo(),
							"Задача НЕ выполнена, дальнейшее её выполнение не требуется", c);
				deleteMessage(this.getController(), c);
			} else {
				deleteMessage(this.getTo(), c);
			}
			setWfTask(REQUEST_NO);
		}
	}
	
	/**
	 * The workflow action runs for documents unless the task is a READ task. After the executor is
	 * told, the controller's notice is removed.
	 */
	private void deliverCancel(Connection c) throws DoceException{
		if (!redirectionJustDone(this.getTo(), c)
				&& checkDocumentComplectation()) {
			setClosed(this.getModified());
			fillMessage("mCancel", this.getController(), this.getTo(),
					"Задача отменена:\n" + this.getSubjectInShort(64), c);
			if (RunTypes.READ != getRunType()
					&& this.getByContent() instanceof DoceDocument)
				new DoceWorkFlow((DoceDocument) this.getByContent(),
						this, this.getTo()).doActionOnTask();
			setStatus(S_CANCELED);
			setWfTask(REQUEST_NO);
			deleteMessage(this.getController(), c);
		}
	}
	
	/**
	 * Tells the executor the control date changed and returns the task to S_DELIVERED.
	 */
	private void deliverDateChanged(Connection c) throws DoceException{
		if (!redirectionJustDone(this.getTo(), c)
				&& checkDocumentComplectation()) {
			fillMessage("mDateChanged", this.getController(),
					this.getTo(), "Контрольный срок по задаче изменён:\n"
							+ this.getSubjectInShort(64), c);
			setStatus(S_DELIVERED);
			setWfTask(REQUEST_NO);
			deleteMessage(this.getController(), c);
		}
	}
	
	/**
	 * Runs without the site check and stores the row at once with the pending-remove flag. It
	 * overwrites the status to S_CANCELED after save() set S_DELETED, and marking the task invalid
	 * keeps save() from updating it again.
	 */
	protected void deliverDeleteFromSources(Connection c) throws DoceException {
		this.setClosed(this.getModified());
		this.setStatus(S_CANCELED);
		this.setWfTask(REQUEST_NO);
		this.deleteMessage(this.getController(), c);
		this.deleteMessage(this.getTo(), c);
		super.setPendingRemove(true);
		super.update(true);
		this.setValid(false);
	}

	/**
	 * Requests go from executor to controller, so the site check uses the controller; the
	 * executor's notice is removed after sending.
	 */
	private void deliverRequestForDateChange(Connection c) throws DoceException{
		if (!redirectionJustDone(this.getController(), c)
				&& checkDocumentComplectation()) {
			StringBuffer mess = new StringBuffer();
			mess.append("Прошу изменить контрольный срок по задаче: ");
			if (this.getRequestComment() != null)
				mess.append(this.getRequestComment());

			fillMessage("mRequestDateChange", this.getTo(),
					this.getController(),
					mess.append('\n').append(this.getSubjectInShort(64)).toString(),
					c);
			setWfTask(REQUEST_NO);
			deleteMessage(this.getTo(), c);
		}
	}
	
	/**
	 * Same pattern as the date-change request, with its own opening text.
	 */
	private void deliverRequestForCancel(Connection c) throws DoceException {
		if (!redirectionJustDone(this.getController(), c)
				&& checkDocumentComplectation()) {
			StringBuffer mess = new StringBuffer();
			mess.append("Прошу отменить задачу: ");
			if (this.getRequestComment() != null)
				mess.append(this.getRequestComment());

			fillMessage("mRequestCancel", this.getTo(), this.getController(),
					mess.append('\n').append(this.getSubjectInShort(64)).toString(),
					c);
			setWfTask(REQUEST_NO);
			deleteMessage(this.getTo(), c);
		}
	}

	/**
	 * The run type is read once and selects how a report is closed. REVIEW, ACCEPT, SIGN, REGISTER
	 * and READ tasks complete at once, and for the first four the document workflow action runs.
	 * Controllers who are not the current user get a notice chosen by the task result: 1 and the
	 * pair 2 or 3 lead to different texts. An executor who is also the controller completes
	 * directly, and any other task waits in S_DONE with an approval request.
	 */
	private void deliverRequestForComplite(Connection c) throws DoceException {
		RunTypes rt = this.getRunType();
		if (!redirectionJustDone(this.getController(), c)
				&& checkDocumentComplectation()) {
			String comment = "";
			if (this.getReviewComment() != null
					&& this.getReviewComment().length() > 0)
				comment = ": " + this.getReviewComment();
			this.setReportDate(this.getModified());
			this.setWfTask(REQUEST_NO);
			DoceDocument doc = (this.getByContent() instanceof DoceDocument ? (DoceDocument) this.getByContent()
					: null);
			if (rt == RunTypes.REVIEW || rt == RunTypes.PREREVIEW) {
				if (doc != null)
					new DoceWorkFlow(doc, this, this.getTo())
							.doActionOnTask();
				this.setStatus(S_COMPLITED);

				// Confidential reviews complete without telling the controller.
				if (!this.isConfidential()
						&& !Rentario.getCurrentUser().equals(
								this.getController())) {
					fillMessage("mNewTask", this.getTo(), this
							.getController(), "документ рассмотрен получателем",
							c);
				}

				this.setClosed(this.getModified());
			} else if (rt == RunTypes.ACCEPT || rt == RunTypes.PREACCEPT) {
				if (doc != null)
					new DoceWorkFlow(doc, this, this.getTo())
							.doActionOnTask();
				this.setStatus(S_COMPLITED);
				if (this.getResult() == 3
						|| this.getResult() == 2) {
					if (!Rentario.getCurrentUser()
							.equals(this.getController())) {
						fillMessage("mNewTask", this.getTo(), this
								.getController(), "документ не согласован"
								+ comment, c);
					}
				} else if (this.getResult() == 1) {
					if (!Rentario.getCurrentUser()
							.equals(this.getController())) {
						fillMessage("mNewTask", this.getTo(), this
								.getController(), "документ согласован"
								+ comment, c);
					}
				}
				this.setClosed(this.getModified());
			} else if (rt.equals(RunTypes.SIGN)) {
				this.setClosed(this.getModified());
				if (doc != null)
					new DoceWorkFlow(doc, this, this.getTo())
							.doActionOnTask();
				this.setStatus(S_COMPLITED);
				if (this.getResult() == 3
						|| this.getResult() == 2) {
					if (!Rentario.getCurrentUser()
							.equals(this.getController())) {
						fillMessage("mNewTask", this.getTo(), this
								.getController(), "документ не подписан"
								+ comment, c);
					}
				} else if (this.getResult() == 1) {
					// The signing notice gains an extra phrase only for a document that is no
					// longer a draft.
					String mess = "";
					if (doc != null && !doc.isDraft())
						mess = " и зарегистрирован";
					if (!Rentario.getCurrentUser()
							.equals(this.getController())) {
						fillMessage("mNewTask", this.getTo(), this
								.getController(), "документ подписан"
								+ mess, c);
					}

				}
			} else if (rt.equals(RunTypes.REGISTER)) {
				this.setClosed(this.getModified());
				if (doc != null)
					new DoceWorkFlow(doc, this, this.getTo())
							.doActionOnTask();
				this.setStatus(S_COMPLITED);
				if (this.getResult() == 3
						|| this.getResult() == 2) {
					if (!Rentario.getCurrentUser()
							.equals(this.getController())) {
						fillMessage("mNewTask", this.getTo(), this
								.getController(), "документ не зарегистрирован"
								+ comment, c);
					}
				} else if (this.getResult() == 1) {
					if (!Rentario.getCurrentUser()
							.equals(this.getController())) {
						fillMessage("mNewTask", this.getTo(), this
								.getController(), "документ зарегистрирован", c);
					}

				}
			} else if (rt.equals(RunTypes.READ)) {
				this.setStatus(S_COMPLITED);
				this.setClosed(this.getModified());
			} else if (this.getTo().equals(this.getController())) {
					this.setStatus(S_COMPLITED);
					this.setClosed(this.getModified());
			} else {
				this.setStatus(S_DONE);
				fillMessage("mRequestComplite", this.getTo(),
						this.getController(),
						"Задача выполнена - прошу утвердить отчёт:\n"
								+ this.getSubjectInShort(64), c);
			}
			this.setWfTask(REQUEST_NO);
			deleteMessage(this.getTo(), c);
		}
	}

	/**
	 * The request comment names the executor before the change, because it is built before
	 * setExecutor. Delivery happens here, and save() then stores the task with whatever step
	 * remains pending.
	 */
	public void transfer(Connection c, Employee newTo) throws DoceException {
		if (unmodifiable) throw new DoceException("Try to modify history record");
		this.setRequestComment("Передача дел от " + this.getExecutorName());
		setExecutor(newTo);
		this.deliverNewTask(c);
		this.save();
	}

	/**
	 * Returns current direct sub-tasks, those whose parent LID is this task's LID, oldest first.
	 * Statements are closed in finally, and a close failure is only printed.
	 */
	public Vector<DoceTask> getTaskList(Connection c) throws DoceException {
		Vector<DoceTask> tasks = new Vector<DoceTask>();
		PreparedStatement st = null;
		try {
			TasksTable t = new TasksTable();
			ContentTable tcnt = new ContentTable();
			AbstractTable select = getTable(
					 t,
					 tcnt,
					 new ContentTable(),
					 new SubjectsTable()
					 );
			select.getWhere()
				.addEqual(t, TasksTable.ITEMS.PARENT_LID, getLocalID())
				.addEqual(t, TasksTable.ITEMS.ISHISTORY, 0);
			select.setOrder(tcnt, ContentTable.ITEMS.CREATED, AbstractSelect.ORDERS.ASC);
			st = select.prepareSelect();
			ResultSet rs = st.executeQuery();
			if (rs.first()) {
				do {
					tasks.add(new DoceTask(rs, false));
				} while (rs.next());
			}
			rs.close();
		} catch (Exception e) {
			throw new DoceException("Не могу получить список задач",
					e);
		} finally {
			try {
				if (st != null) st.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return tasks;
	}

	/**
	 * Uses the document title copied at creation or read with the row.
	 */
	public String getDisplayName() throws DoceException {
		return "Задача по документу " + doc_title;
	}

	/**
	 * Builds an unsaved sub-task for one employee; see _composeTask.
	 */
	public DoceTask composeTask(DoceRoutin routin, RunTypes runType, Employee to, Date ctrlDate)
			throws DoceException {
		return _composeTask(routin, runType, to, ctrlDate);
	}

	public DoceTask composeTask(DoceRoutin routin, RunTypes runType, Group to, Date ctrlDate)
		throws DoceException {
		return _composeTask(routin, runType, to, ctrlDate);
	}

	/**
	 * Group executors use WorkCalendar(0) for date arithmetic. With a routine, the control date is
	 * ctrlDate or the routine's day count from now, with 0 meaning 3; with routine days 5, the
	 * date is now plus 5 on that calendar. Without a routine, getDefaultDays supplies the count.
	 */
	private DoceTask _composeTask(DoceRoutin routin, RunTypes runType, 
			DirName to, Date ctrlDate)
		throws DoceException {
		WorkCalendar wc;
		if (to instanceof Employee) {
			wc = ((Employee) to).getWorkCalendar();
		} else {
			wc = new WorkCalendar(0);
		}
		DoceTask task = new DoceTask(this);
		if (routin != null) {
			task.setRoutinID(routin.getId());
			task.setRunType(routin.getType());
			task.setDateChangeDenied(routin.isDateChangeDenied());
			task.setSubject(routin.getSubject());
			if (ctrlDate != null)
				task.setControlDate(ctrlDate);
			else {
				int n = routin.getNumDays();
				task.setControlDate(wc.add(new Date(), (n == 0 ? 3 : n)));
			}
		} else {
			task.setRunType(runType);
			task.setDateChangeDenied(false);
			if (ctrlDate != null)
				task.setControlDate(ctrlDate);
			else
				task.setControlDate(wc.add(new Date(), getDefaultDays(runType)));
		}
		if (to instanceof Employee)
			task.setExecutor((Employee) to);
		else
			task.setExecutor((Group) to);

		return task;
	}

	/**
	 * Reads the site profile value for READ, REVIEW or any other run type, and an unset value of 0
	 * falls back to 30, 3 or 7. A REVIEW setting of 5 gives 5.
	 */
	public static int getDefaultDays(RunTypes runTypes) throws DoceException {

		int pconst = 0;
		if (RunTypes.READ.equals(runTypes)) {
			pconst = Rentario.getSiteProfile().getInteger(
					DoceSiteProfile.RT_READ_NUM_DAYS.toString());
			if (pconst == 0)
				pconst = 30;
		} else if (RunTypes.REVIEW.equals(runTypes)) {
			pconst = Rentario.getSiteProfile().getInteger(
					DoceSiteProfile.RT_REVIEW_NUM_DAYS.toString());
			if (pconst == 0)
				pconst = 3;
		} else {
			pconst = Rentario.getSiteProfile().getInteger(
					DoceSiteProfile.RT_TODO_NUM_DAYS.toString());
			if (pconst == 0)
				pconst = 7;
		}
		if (pconst == 0)
			pconst = 7;
		return pconst;
	}

	/**
	 * Uses this task's own review version.
	 */
	public Vector<DoceTask> getAcception() throws DoceException {
		return getAcception(getReviewVersion());
	}

	/**
	 * Collects the distinct non-null review versions among tasks of the same document through
	 * GROUP BY; no order is set on the select.
	 */
	public Vector<Date> getReviewVersions(Connection c) throws DoceException {
		Vector<Date> versions = new Vector<Date>();
		PreparedStatement st = null;
		try {
			ContentTable cnt = new ContentTable();
			TasksTable tt = new TasksTable();
			st = cnt.addToResult(TasksTable.ITEMS.REVIEW_VERSION, tt)
				.joinWith(cnt, tt, AbstractTable.JOINS.INNER,
						ContentTable.ITEMS.LID, TasksTable.ITEMS.LID)
				.setWhere(
								Condition
										.createAnd()
										.addEqual(cnt,
												ContentTable.ITEMS.CLASS_ID,
												DoceClass.TASK.getId())
										.addEqual(cnt,
												ContentTable.ITEMS.PARENT_LID,
												getDocLID())
										.addNotIsNull(tt,
												TasksTable.ITEMS.REVIEW_VERSION))
				.setGrouping(tt, TasksTable.ITEMS.REVIEW_VERSION)
				.prepareSelect();
			ResultSet rs = st.executeQuery();
			if (rs.first()) {
				do {
					versions.add(rs.getTimestamp(1));
				} while (rs.next());
			}
			rs.close();
		} catch (Exception e) {
			throw new DoceException("Не могу получить список задач",
					e);
		} finally {
			try {
				if (st != null) st.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return versions;
	}

	/**
	 * Reads every row with this LID, history rows included, because no ISHISTORY filter is set.
	 * All rows become read-only tasks, and those the current user may not read are then dropped.
	 */
	public Vector<DoceTask> getTaskHistory(Connection c,
			boolean fromOlder2Newer) throws DoceException {
		Vector<DoceTask> history = new Vector<DoceTask>();
		PreparedStatement st = null;
		try {
			TasksTable t = new TasksTable();
			ContentTable tcnt = new ContentTable();
			AbstractTable select = getTable(
					 t,
					 tcnt,
					 new ContentTable(),
					 new SubjectsTable()
					 );
			select.getWhere().addEqual(t, TasksTable.ITEMS.LID, this.getLocalID());
			st = select.setOrder(tcnt, ContentTable.ITEMS.CREATED,
					(fromOlder2Newer ? AbstractSelect.ORDERS.ASC : AbstractSelect.ORDERS.DESC)
					).prepareSelect();
			try {
				ResultSet rs = st.executeQuery();
				while (rs.next()) {
					history.add(new DoceTask(rs, true));
				}
				rs.close();
			} finally {
				st.close();
			}
		} catch (Exception e) {
			throw new DoceException("Не могу получить список задач",
					e);
		}
		return fillHistory(history, fromOlder2Newer);
	}

	public Vector<DoceTask> getPrevReview() throws DoceException {
		Vector<DoceTask> tasks = new Vector<DoceTask>();
		DoceTask t = getParentTask();
		while (t != null){
			if (t.getRunType().equals(RunTypes.REVIEW))
				tasks.add(t);
			else{
				t = null;
				continue;
			}
			t = t.getParentTask();
		}
		return tasks;
	}

	/**
	 * Never lowers a status; a task already in S_DONE stays there.
	 */
	public void setAccepted() {
		if (getStatus() < S_ACCEPTED)
			setStatus(S_ACCEPTED);
	}

	/**
	 * Current tasks of a document for one review version, oldest first.
	 */
	protected static Vector<DoceTask> getAcception(int docLID, Date version)
			throws DoceException {
		Vector<DoceTask> tasks = new Vector<DoceTask>();
		PreparedStatement st = null;
		try {
			TasksTable t = new TasksTable();
			ContentTable tcnt = new ContentTable();
			AbstractTable select = getTable(
					 t,
					 tcnt,
					 new ContentTable(),
					 new SubjectsTable());
			select.getWhere()
				.addEqual(t, TasksTable.ITEMS.ISHISTORY, 0)
				.addEqual(tcnt, ContentTable.ITEMS.PARENT_LID, docLID)
				.addEqual(t, TasksTable.ITEMS.REVIEW_VERSION, version);
			select.setOrder(tcnt, ContentTable.ITEMS.CREATED, AbstractSelect.ORDERS.ASC);
			st = select.prepareSelect();
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				tasks.add(new DoceTask(rs, false));
			}
			rs.close();
			return tasks;
		} catch (Exception e) {
			throw new DoceException("Не могу получить список задач",
					e);
		} finally {
			try {
				if (st != null) st.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public Vector<DoceTask> getAcception(Date version) throws DoceException {
		return getAcception(this.getDocLID(), version);
	}

	public static Vector<DoceTask> getAcception(DoceContent document,
			Date version) throws DoceException {
		return getAcception(document.getLID(), version);
	}

	/**
	 * Joins the ACL on EXECUTOR entries of the given contact. The loop keeps the last row, so with
	 * ascending creation order the newest matching task is returned, or null when none matches.
	 */
	public static DoceTask getAcception(DoceContent document, Date version,
			DirName contact) throws DoceException {
		DoceTask task = null;
		PreparedStatement st = null;
		try {
			TasksTable t = new TasksTable();
			ContentTable tcnt = new ContentTable();
			AbstractTable select = getTable(
					 t,
					 tcnt,
					 new ContentTable(),
					 new SubjectsTable()
					 );
			AclTable acl = new AclTable();
			select.getWhere()
				.addEqual(t, TasksTable.ITEMS.ISHISTORY, 0)
				.addEqual(tcnt, ContentTable.ITEMS.PARENT_LID, document.getLID())
				.addEqual(t, TasksTable.ITEMS.REVIEW_VERSION, version)
				.addEqual(acl, AclTable.ITEMS.PLAIN, DoceACL.PLAINS.EXECUTOR.getId())
				.addEqual(acl, AclTable.ITEMS.USER_LID, contact.getLID());
			select.joinWith(t, acl, AbstractTable.JOINS.INNER, 
						TasksTable.ITEMS.LID, AclTable.ITEMS.CNT_LID
					)
					.setOrder(tcnt, ContentTable.ITEMS.CREATED, AbstractSelect.ORDERS.ASC);
			st = select.prepareSelect();
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				task = new DoceTask(rs, false);
			}
			rs.close();
			return task;
		} catch (Exception e) {
			throw new DoceException("Не могу получить список задач",
					e);
		} finally {
			try {
				if (st != null) st.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the portal link and its target frame, with the document UID in both path parts and
	 * this task's UID in the query.
	 */
	public String[] getURL() {
		return new String[] { "portal/" + doc_uid_s.toString() + "/" + doc_uid_s.toString() + "?task="
				+ getUniversalID(), "_self" };
	}

	/**
	 * Selects a document's current tasks for which an ACL row with level above 0 exists for any
	 * identity returned by the current user's getAnyAccess. The caller runs it, for example
	 * through load.
	 */
	public static AbstractTable getDocumentTasksTable(DoceContent doc, TasksTable tasksTab,
			ContentTable taskCnt, ContentTable docsCnt, SubjectsTable docsSubj
			) throws DoceException {
		AclTable acl = new AclTable();
		acl.addToResult(AclTable.ITEMS.ANY, acl);
		acl.getWhere()
			.addGreate(acl, AclTable.ITEMS.LEVEL, 0)
			.addEqual(acl, AclTable.ITEMS.CNT_LID, TasksTable.ITEMS.LID, tasksTab)
			.addInSet(acl, AclTable.ITEMS.USER_LID, Rentario.getCurrentUser().getAnyAccess());
		AbstractTable select = getTable(
				 tasksTab,
				 taskCnt,
				 docsCnt,
				 docsSubj
				 );
		select.getWhere()
			.addEqual(tasksTab, TasksTable.ITEMS.ISHISTORY, 0)
			.addEqual(taskCnt, ContentTable.ITEMS.PARENT_LID, doc.getLID())
			.addExists(acl);
		return select;
	}

	/**
	 * Selects open tasks, those with status below S_COMPLITED, where the user has an ACL row with
	 * level above 0; a non-null plain restricts this to that role.
	 */
	public static AbstractTable getUserTasksTable(Contact usr, DoceACL.PLAINS plain, TasksTable tasksTab,
			ContentTable taskCnt, ContentTable docsCnt, SubjectsTable docsSubj
			) throws DoceException {
		AclTable acl = new AclTable();
		acl.addToResult(AclTable.ITEMS.ANY, acl);
		acl.getWhere()
			.addGreate(acl, AclTable.ITEMS.LEVEL, 0)
			.addEqual(acl, AclTable.ITEMS.CNT_LID, TasksTable.ITEMS.LID, tasksTab)
			.addEqual(acl, AclTable.ITEMS.USER_LID, usr.getLID());
		if (plain != null)
			acl.getWhere().addEqual(acl, AclTable.ITEMS.PLAIN, plain.getId());
		AbstractTable select = getTable(
				 tasksTab,
				 taskCnt,
				 docsCnt,
				 docsSubj
				 );
		select.getWhere()
			.addEqual(tasksTab, TasksTable.ITEMS.ISHISTORY, 0)
			.addLower(tasksTab, TasksTable.ITEMS.STATUS, DoceTask.S_COMPLITED)
			.addExists(acl);
		return select;
	}
	
	/**
	 * Each extra property name starts with a type letter (s, i, b or d), and the column name
	 * begins at its third character. "i_COUNT", for example, stores getInt("COUNT") under
	 * "i_COUNT". Names with any other first letter are ignored.
	 */
	public static Vector<DoceTask> load(AbstractTable select, String[] properties) throws DoceException {
		Vector<DoceTask> tasks = new Vector<DoceTask>();
		try {
			PreparedStatement st = select.prepareSelect();
			try {
				ResultSet rs = st.executeQuery();
				while (rs.next()) {
					DoceTask t = new DoceTask(rs, false);
					if (properties != null)
					for (String p:properties) {
						if (p.startsWith("s")) t.setLoadedProperty(p, rs.getString(p.substring(2)));
						else if (p.startsWith("i")) t.setLoadedProperty(p, rs.getInt(p.substring(2)));
						else if (p.startsWith("b")) t.setLoadedProperty(p, rs.getBytes(p.substring(2)));
						else if (p.startsWith("d")) t.setLoadedProperty(p, rs.getTimestamp(p.substring(2)));
					}
					tasks.add(t);
				}
				rs.close();
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new DoceException("", e);
		}
		return tasks;
	}

	/**
	 * Counts current tasks of the document whose status is below S_COMPLITED; any count above 0
	 * means true.
	 */
	public static boolean hasUncomplited(int docId) throws DoceException {
		boolean has = false;
		try {
			TasksTable tt = new TasksTable();
			AbstractTable select = new ContentTable();
			select.joinWith(select, tt, AbstractTable.JOINS.INNER,
						ContentTable.ITEMS.LID, TasksTable.ITEMS.LID
					)
					.setWhere(
							Condition.createAnd()
							.addEqual(select, ContentTable.ITEMS.PARENT_LID, docId)
							.addEqual(tt, TasksTable.ITEMS.ISHISTORY, 0)
							.addLower(tt, TasksTable.ITEMS.STATUS, DoceTask.S_COMPLITED)
							);
			PreparedStatement st = select.prepareCountOf();
			try {
				ResultSet rs = st.executeQuery();
				if (rs.next()) 
					has = rs.getInt(1) > 0;
				rs.close();
			} finally {
				st.close();
			}
		} catch (Exception e) {
			throw new DoceException("Не могу получить список задач",
					e);
		}
		return has;
	}

	/**
	 * Like getTaskHistory, but for a select supplied by the caller; it sets the order on the given
	 * content table and builds read-only tasks.
	 */
	public static Vector<DoceTask> loadHistory(
		AbstractTable select, ContentTable tasks, boolean fromOlder2Newer
	) throws DoceException {
		Vector<DoceTask> history = new Vector<DoceTask>();
		PreparedStatement st = null;
		try {
			st = select.setOrder(tasks, ContentTable.ITEMS.CREATED,
					(fromOlder2Newer ? AbstractSelect.ORDERS.ASC : AbstractSelect.ORDERS.DESC)
					).prepareSelect();
			try {
				ResultSet rs = st.executeQuery();
				while (rs.next()) {
					history.add(new DoceTask(rs, true));
				}
				rs.close();
			} finally {
				st.close();
			}
		} catch (Exception e) {
			throw new DoceException("Не могу получить список задач",
					e);
		}
		return fillHistory(history, fromOlder2Newer);
	}

	/**
	 * Walks the list in the requested direction and keeps only tasks the current user may read
	 * (level 10 or more). A removed entry is reinserted when kept.
	 */
	private static Vector<DoceTask> fillHistory(Vector<DoceTask> history,
			boolean fromOlder2Newer) throws DoceException {
		int from = 0;
		int to = history.size();
		if (!fromOlder2Newer) {
			from = to - 1;
			to = 0;
		}
		boolean doLoop = true;
		Hashtable<Integer, DoceTask> h = new Hashtable<Integer, DoceTask>();
		// Going forward, dropping an item shrinks the end bound instead of advancing i, because
		// the next item moves into slot i. With three items and the middle one denied, i goes 0,
		// then 1 with end 2, then 2, and the loop stops. Going backward, i always decreases.
		for (int i = from; doLoop;) {
			if (fromOlder2Newer) {
				doLoop = (i < to);
			} else {
				doLoop = (i >= to);
			}
			if (doLoop) {
				DoceTask t = history.get(i);
				DoceTask p = h.get(t.getLID());
				// Any LID not yet seen in this pass costs one query through get.
				if (p == null)
					p = DoceTask.get(t.getLID());
				h.put(t.getLID(), t);
				history.remove(i);
				if (t.getCurrentAccess(Rentario.getCurrentUser()) >= 10) {
					history.add(i, t);
					if (fromOlder2Newer)
						i++;
					else
						i--;
				} else {
					if (fromOlder2Newer) {
						to--;
					} else {
						i--;
					}
				}
			}
		}
		return history;
	}
	
	/**
	 * Members of "DoceAdmins" get 100; everyone else gets the flow-based level, and this class
	 * treats below 10 as no read access.
	 */
	@Override
	public int getCurrentAccess(DirName user) throws DoceException {
		if (user instanceof Employee
			&& ((Employee)user).isMemberOf("DoceAdmins")) return 100;
		return getAccessByFlow(user);
	}

	public int getLID() {
		return super.getLocalID();
	}

	/**
	 * Returns the user's own ACL level when it is non-zero, or when the task is confidential.
	 * Otherwise it loads the other current tasks of the same thread and climbs parent links until
	 * one gives a level. With C under B under A, a user with 0 on C and B and 20 on A gets 20.
	 */
	public int getAccessByFlow(DirName usr) throws DoceException {
		int level = super.calculateAccess(usr);
		if (level != 0 || isConfidential()) return level;
		Vector<DoceTask> tasks = new Vector<DoceTask>();
		try {
			TasksTable t = new TasksTable();
			ContentTable taskT = new ContentTable();
			ContentTable docT = new ContentTable();
			AbstractTable select = getTable(
					 t,
					 taskT,
					 docT,
					 new SubjectsTable()
					 );
			select.getWhere()
				.addEqual(t, TasksTable.ITEMS.TOP_PARENT_LID, super.getThreadLID())
				.addNotEqual(t, TasksTable.ITEMS.LID, this.getLocalID())
				.addEqual(t, TasksTable.ITEMS.ISHISTORY, 0);
			PreparedStatement st = select.prepareSelect();
			try {
				ResultSet rs = st.executeQuery();
				while (rs.next()) {
					tasks.add(new DoceTask(rs, false));
				}
				rs.close();
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new DoceException("Не могу получить список задач",
					e);
		}
		int ttf = getParentTaskLID();
		while (level == 0 && ttf != 0) {
			boolean notFound = true;
			for (DoceTask t : tasks) {
				if (t.getLID() == ttf) {
					level = t.calculateAccess(usr);
					ttf = t.getParentTaskLID();
					// Reaching a confidential ancestor, or a parent not found in the thread, ends
					// the climb with the level found so far.
					if(!t.isConfidential()) notFound = false;
					break;
				}
			}
			if (notFound) {
				return level;
			}
		}
		return level;
	}
	
	/**
	 * Exports the task as a "DoceTask" element with its child elements added by AbstractContent.
	 */
	public Node replicate (Document dom) throws DoceException {
		Element ret = dom.createElement("DoceTask");
		addElements(ret, true);
		return ret;
	}
	
	/**
	 * Applies the registered handler for each child element name, then writes subject brief and
	 * roles back from the loaded data so the brief and ACL match the XML. A local copy modified at
	 * the same time or later wins and is returned; otherwise the local copy is replaced by this
	 * one. find applies its access check here too.
	 */
	public DoceTask replicate (Node node, Connection c) throws DoceException {
		NodeList nl = node.getChildNodes();
		for(int i=0 ; i<nl.getLength() ; i++) {
			AbstractContent.XmlEntryHandler h = xml_entries_handler.get(nl.item(i).getNodeName());
			if(h != null) h.handle(this, nl.item(i));
		}
		setSubjectBrief(getSubject());
		setExecutor(getTo());
		setAuthor(getFrom());
		setController(getController());
		DoceTask local = find(this.getUniversalID());
		if(local != null) {
			if(!local.getModified().before(getModified())) return local;
			replace(local);
		}
		return this;
	}

	/**
	 * Joins the searchable text with spaces; a null part is appended as "null" by StringBuffer.
	 */
	public String getTextOnly() throws DoceException {
		return new StringBuffer()
			.append(getSubjectBrief()).append(' ')
			.append(getTextBrief()).append(' ')
			.append(getControllerName()).append(' ')
			.append(getManagerName()).append(' ')
			.append(getExecutorName()).append(' ')
			.append(getContentTitle()).append(' ')
			.append(getContentComment()).toString();
	}
    
	/**
	 * Set and read only through this pair; nothing else in this class uses it.
	 */
	private String ftHighlight = null;
	public void setFThighlight(String text) {
		this.ftHighlight = text;
	}
    
	public String getFThighlight() {
		return this.ftHighlight;
	}

	/**
	 * Set and read only through this pair, like the highlight text.
	 */
	private String ftDocUID = null;
	public void setFTdoc(String docId) {
		this.ftDocUID = docId;
	}

	public String getFTdoc() {
		return this.ftDocUID;
	}

	public DoceClass getContentType() {
		return DoceClass.TASK;
	}

	/**
	 * Created on the first setLoadedProperty call, so a task loaded without extra properties
	 * returns null for any name.
	 */
	Hashtable<String, Object> loadedProperties = null;
	public Object getLoadedProperty(String name) {
		if (loadedProperties == null) return null;
		return loadedProperties.get(name);
	}

	void setLoadedProperty(String name, Object o) {
		if (loadedProperties == null) loadedProperties = new Hashtable<String, Object>();
		loadedProperties.put(name, o);
	}
}
