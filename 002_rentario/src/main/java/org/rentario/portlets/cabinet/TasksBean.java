/*
 * Holds the task search filters for one contact, builds a query from them and renders the matching
 * tasks as an eight-column HTML table. Each setter compares the new value with the stored one and
 * ORs the difference into query_modified. getSearchResult rebuilds the transient query when that
 * flag is set or the query is missing, then loads tasks with DoceTask.load together with the
 * subtask counter names chosen in buildSelect. buildSelect picks an ACL EXISTS condition from the
 * direction and the delegation flags, then adds the from, to, type, status, date and text filters.
 */
package org.rentario.portlets.cabinet;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.portlet.PortletException;

import org.rentario.DoceException;
import org.rentario.base.DoceACL.PLAINS;
import org.rentario.dir.Employee;
import org.rentario.ecm.DoceTask;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.AclTable;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.rentario.jdbc.tables.TasksTable;

public class TasksBean implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own; the yyyy-MM-dd pattern
	 * both parses the date setters' input and formats the date getters' output.
	 */
	private static ThreadLocal<SimpleDateFormat> df = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd");
		}
	};

	private int contactLid = 0;

	/**
	 * Set through |= by any setter that changes a value, and cleared only at the end of
	 * buildSelect.
	 */
	private boolean query_modified = false;

	private transient AbstractTable select = null;
	/**
	 * Holds the message of the last date parse failure; each date setter clears it first.
	 */
	private String errText = null;

	public void setContact(Employee user) {
		this.contactLid = user.getLID();
	}

	/**
	 * Only the first character is stored: 'c', 'i' and 'o' select a role, and anything else acts
	 * as any in both getDirection and buildSelect.
	 */
	private char direction = 'a'; // any
	public String getDirection() {
		switch(direction){
		case 'c': return "control";
		case 'i': return "in";
		case 'o': return "out";
		default: return "any";
		}
	}
	public void setDirection(String direction) {
		// An empty string means any; for example "out" is stored as 'o'.
		char d = direction.length() == 0 ? 'a' : direction.charAt(0);
		if(query_modified |= (this.direction != d))
			this.direction = d;
	}

	private String[] taskTypes = null;
	public String[] getTaskType() {
		return taskTypes;
	}
	public void setTaskType(String[] taskTypes) {
		// Sorting in place makes the comparison order-independent and lets setCheckStatus use a
		// binary search.
		Arrays.sort(taskTypes);
		if(this.taskTypes != null) {
			// query_modified stays set until the next buildSelect once any setter changed a value.
			if(query_modified |= !Arrays.equals(this.taskTypes, taskTypes))
				this.taskTypes = taskTypes;
		} else {
			// The first call always marks the query as changed.
			query_modified = true;
			this.taskTypes = taskTypes;
		}
	}

	private int fromLid = 0;
	public int getFromLid() {
		return fromLid;
	}
	public void setFromLid(int fromLid) {
		if(query_modified |= (this.fromLid != fromLid))
			this.fromLid = fromLid;
	}

	private int toLid = 0;
	public int getToLid() {
		return toLid;
	}
	public void setToLid(int toLid) {
		if(query_modified |= (this.toLid != toLid))
			this.toLid = toLid;
	}

	private String[] statuses = null;
	public String[] getStatuses() {
		return this.statuses;
	}
	public void setStatuses(String[] statuses) {
		// Sorted for the same reasons as the task types: order-independent comparison and the
		// binary search in setCheckStatus.
		Arrays.sort(statuses);
		if(this.statuses != null) {
			if(query_modified |= !Arrays.equals(this.statuses, statuses))
				this.statuses = statuses;
		} else {
			query_modified = true;
			this.statuses = statuses;
		}
	}

	private int maxStatus = 0;
	public int getMaxStatus() {
		return maxStatus;
	}
	/**
	 * 0 means no upper bound; otherwise buildSelect keeps only statuses below this value.
	 */
	public void setMaxStatus(int maxStatus) {
		if(query_modified |= (this.maxStatus != maxStatus))
			this.maxStatus = maxStatus;
	}

	private Date createdFrom = null;
	public String getCreatedFrom() {
		return createdFrom==null ? "" : df.get().format(createdFrom);
	}
	public void setCreatedFrom(String createdFrom) {
		// setDateFromString returns either the new value or the unchanged one.
		this.createdFrom = setDateFromString(createdFrom, this.createdFrom);
	}

	private Date createdTo = null;
	public String getCreatedTo() {
		return createdTo==null ? "" : df.get().format(createdTo);
	}
	public void setCreatedTo(String createdTo) {
		this.createdTo = setDateFromString(createdTo, this.createdTo);
	}

	private Date controlFrom = null;
	public String getControlFrom() {
		return controlFrom==null ? "" : df.get().format(controlFrom);
	}
	public void setControlFrom(String controlFrom) {
		this.controlFrom = setDateFromString(controlFrom, this.controlFrom);
	}

	private Date controlTo = null;
	public String getControlTo() {
		return controlTo==null ? "" : df.get().format(controlTo);
	}
	public void setControlTo(String controlTo) {
		this.controlTo = setDateFromString(controlTo, this.controlTo);
	}

	private String text = "";
	public String getText() {
		return text;
	}
	public void setText(String text) {
		if(query_modified |= !this.text.equals(text))
			this.text = text;
	}

	private boolean showDelegation = true;
	public boolean getShowDelegation() {
		return showDelegation;
	}
	public void setShowDelegation(boolean value) {
		// XOR is true only when the new value differs from the stored one.
		if(query_modified |= (showDelegation ^ value))
			showDelegation = value;
	}

	private boolean showDelegationOnly = false;
	public boolean getShowDelegationOnly() {
		return showDelegationOnly;
	}
	public void setShowDelegationOnly(boolean value) {
		if(query_modified |= (showDelegationOnly ^ value))
			showDelegationOnly = value;
	}


	private boolean statusChecked = false;
	public boolean isStatusChecked() {
		return statusChecked;
	}
	/**
	 * Relies on statuses being sorted, which setStatuses ensures; the result is false when no
	 * statuses are set.
	 */
	public void setCheckStatus(String val) {
		if(statuses == null) statusChecked = false;
		else statusChecked = (0 <= Arrays.binarySearch(statuses, val));
	}

	// parses the date and returns the new field value; on a parse error the old value is kept
	private Date setDateFromString(String date, Date field){
		errText = null;
		// An empty string clears the date, and the query is marked changed only if a date was set
		// before.
		if(date.length() > 0)
			try {
				Date d = df.get().parse(date);
				if(query_modified |= !d.equals(field))
					field = d;
			} catch (ParseException e) {
				// On failure the field is returned unchanged and query_modified is not touched.
				errText = "" + e.getMessage();
			}
		else if(query_modified |= (field!=null))
			field = null;
		return field;
	}


	/**
	 * Names of the extra result columns that DoceTask.load reads; buildSelect sets them only for
	 * the in direction.
	 */
	private String[] subcounters = null;
	/** Names of the task statuses S_DELIVERY..S_DELETED. */
	private static final String[] STATUSES = {"Отправляется", "Новое", "Принято", "Исполнено", "Завершено",
		"Не исполнено", "Отменено", "Удалено"};
	public String getSearchResult() throws PortletException {
		StringBuffer ret = new StringBuffer();
		try{
			if(this.query_modified || this.select == null)buildSelect();
			Vector<DoceTask> records = DoceTask.load(this.select, subcounters);
			for(DoceTask rec : records){
				ret.append("<tr id=\"").append(rec.getUniversalID().toString())
					.append("\"><td><a href=\"").append(CabinetBean.html(rec.getURL()[0])).append("\">")
					.append(CabinetBean.html(rec.getContentTitle())).append("</a><br>")
					.append(CabinetBean.html(rec.getContentComment())).append("</td><td>")
					.append(rec.getImportance() == DoceTask.IMP_HIGH ? "<b>!</b> " : "")
					.append(CabinetBean.html(rec.getSubject())).append("</td><td>")
					.append(CabinetBean.html(rec.getManagerName())).append("</td><td>")
					.append(CabinetBean.html(rec.getExecutorName())).append("</td><td>")
					.append(CabinetBean.html(rec.getControllerName())).append("</td><td>")
					.append(CabinetBean.date(rec.getCreated())).append("</td><td>")
					.append(CabinetBean.date(rec.getControlDate())).append("</td><td>")
					.append(STATUSES[rec.getStatus()]).append(' ').append(CabinetBean.date(rec.getClosed()))
					.append("</td></tr>");
			}
			// The header row is always written, and an empty result gets one row spanning all
			// eight columns.
			if(records.isEmpty())
				ret.append("<tr><td colspan=\"8\">Без результативно!</td></tr>");
			ret.insert(0, "<table class=\"cabinet-list\"><tr><th>Документ</th><th>Поручение</th><th>От кого</th><th>Кому</th>"
					+ "<th>Контролёр</th><th>Создано</th><th>Срок</th><th>Состояние</th></tr>").append("</table>");
		}catch(Exception e){
			throw new PortletException(e);
		}
		return ret.toString();
	}

	/**
	 * ACL rows of a role: only its delegated plain (delegation only), only its own (delegation
	 * off), or both.
	 */
	private AclTable roleAcl(PLAINS own, PLAINS delegated) {
		// showDelegationOnly wins over showDelegation; for example, with showDelegation false and
		// showDelegationOnly true, only the delegated plain matches.
		AclTable acl = new AclTable();
		if(this.showDelegationOnly){
			acl.getWhere().addEqual(acl, AclTable.ITEMS.PLAIN, delegated.getId());
		}else if(!this.showDelegation){
			acl.getWhere().addEqual(acl, AclTable.ITEMS.PLAIN, own.getId());
		}else{
			acl.getWhere().addInSet(acl, AclTable.ITEMS.PLAIN,
					new Integer[]{own.getId(), delegated.getId()});
		}
		return acl;
	}

	private void buildSelect() throws DoceException{
		TasksTable tasks = new TasksTable();
		ContentTable
			taskCnt = new ContentTable(),
			docCnt = new ContentTable();
		SubjectsTable docSubj = new SubjectsTable();
		TasksTable subtasks = null;

		// For incoming tasks, two aggregates over the joined subtasks' STATUS are added, the row
		// count and the number with status >= 4, and their names are passed to DoceTask.load
		// through subcounters.
		if(this.direction == 'i'/*in*/){
			subtasks = new TasksTable();
			tasks.addToResult("COUNT(*)", TasksTable.ITEMS.STATUS,
					"allsubtasks", subtasks);
			tasks.addToResult("SUM(IF(?>=4,1,0))", TasksTable.ITEMS.STATUS,
					"complitedsubtasks", subtasks);
			subcounters = new String[] {
					"i:allsubtasks", "i:complitedsubtasks"};
		}else  subcounters = null;

		this.select = DoceTask.getTable(tasks, taskCnt, docCnt, docSubj);

		// History rows are always excluded.
		this.select.getWhere().addEqual(tasks, TasksTable.ITEMS.ISHISTORY, 0);

		AclTable acl = null;
		switch(this.direction){
		case 'c'/*control*/:
			// The contact's ACL is checked only when the contact is not already the from or to
			// filter.
			if(this.contactLid != this.fromLid && this.contactLid != this.toLid){
				acl = roleAcl(PLAINS.CONTROLLER, PLAINS.DELEGATED_CONTROLLER);
			}
			break;
		case 'i'/*in*/:
			if(subtasks != null) {
				// A LEFT join keeps tasks that have no subtasks, and grouping by the task LID
				// collapses the joined rows to one row per task.
				this.select.joinWith(this.select, subtasks, AbstractTable.JOINS.LEFT,
						TasksTable.ITEMS.LID, TasksTable.ITEMS.PARENT_LID);
				this.select.setGrouping(tasks, TasksTable.ITEMS.LID);
			}
			// When the contact is also the to filter, the role check is skipped; the EXECUTOR ACL
			// condition added below for toLid then applies to the same user.
			if(this.contactLid != this.toLid){
				acl = roleAcl(PLAINS.EXECUTOR, PLAINS.DELEGATED_EXECUTOR);
			}
			break;
		case 'o'/*out*/:
			if(this.contactLid != this.fromLid){
				acl = roleAcl(PLAINS.MANAGER, PLAINS.DELEGATED_MANAGER);
			}
			break;
		// With showDelegation true and showDelegationOnly false, any ACL row of the contact matches.
		default://any or other
			if(this.showDelegationOnly){
				acl = new AclTable();
				acl.getWhere().addInSet(acl, AclTable.ITEMS.PLAIN,
						new Integer[]{
							PLAINS.DELEGATED_CONTROLLER.getId(),
							PLAINS.DELEGATED_EXECUTOR.getId(),
							PLAINS.DELEGATED_MANAGER.getId()});
			}else if(!this.showDelegation){
				acl = new AclTable();
				acl.getWhere().addInSet(acl, AclTable.ITEMS.PLAIN,
						new Integer[]{
							PLAINS.CONTROLLER.getId(),
							PLAINS.EXECUTOR.getId(),
							PLAINS.MANAGER.getId()});
			}else{
				// An AclTable with no plain condition lets any ACL row of the contact match.
				acl = new AclTable();
			}
			break;
		}

		// acl is null only when a role check was skipped; otherwise the ACL row must belong to
		// this task and the contact.
		if(acl != null){
			acl.getWhere()
			.addEqual(acl, AclTable.ITEMS.CNT_LID, TasksTable.ITEMS.LID, tasks)
			.addEqual(acl, AclTable.ITEMS.USER_LID, this.contactLid);
			this.select.getWhere().addExists(acl);
		}
		// 0 means no sender filter; otherwise the given user must hold the MANAGER plain on the
		// task.
		if(this.fromLid != 0){
			acl = new AclTable();
			acl.getWhere()
			.addEqual(acl, AclTable.ITEMS.PLAIN, PLAINS.MANAGER.getId())
			.addEqual(acl, AclTable.ITEMS.CNT_LID, TasksTable.ITEMS.LID, tasks)
			.addEqual(acl, AclTable.ITEMS.USER_LID, this.fromLid);
			this.select.getWhere().addExists(acl);
		}
		// 0 means no recipient filter; otherwise the given user must hold the EXECUTOR plain.
		if(this.toLid != 0){
			acl = new AclTable();
			acl.getWhere()
			.addEqual(acl, AclTable.ITEMS.PLAIN, PLAINS.EXECUTOR.getId())
			.addEqual(acl, AclTable.ITEMS.CNT_LID, TasksTable.ITEMS.LID, tasks)
			.addEqual(acl, AclTable.ITEMS.USER_LID, this.toLid);
			this.select.getWhere().addExists(acl);
		}
		// Values are parsed as integers and those <= 0 are dropped, so {"0","3"} becomes IN (3);
		// if none remain, no filter is added. A non-numeric value throws, and getSearchResult
		// wraps that in a PortletException.
		if(this.taskTypes != null) {
			Vector<Integer> tt = new Vector<Integer>(this.taskTypes.length);
			for (String t : this.taskTypes) {
				int k = Integer.parseInt(t);
				if(k > 0) tt.add(k);
			}
			if(tt.size()>0) this.select.getWhere().addInSet(tasks, TasksTable.ITEMS.RUN_TYPE, tt.toArray());
		}
		// Same parsing as for the task types: values <= 0 are dropped.
		if(this.statuses != null) {
			Vector<Integer> tt = new Vector<Integer>(this.statuses.length);
			for (String t : this.statuses) {
				int k = Integer.parseInt(t);
				if(k > 0) tt.add(k);
			}
			if(tt.size()>0) this.select.getWhere().addInSet(tasks, TasksTable.ITEMS.STATUS, tt.toArray());
		}
		if(this.maxStatus > 0)
			this.select.getWhere().addLower(tasks, TasksTable.ITEMS.STATUS, this.maxStatus);
		// The date bounds are inclusive at both ends.
		if(this.createdFrom != null)
			this.select.getWhere().addGreateOrEqual(tasks, TasksTable.ITEMS.CREATED, this.createdFrom);
		if(this.createdTo != null)
			this.select.getWhere().addLowerOrEqual(tasks, TasksTable.ITEMS.CREATED, this.createdTo);
		if(this.controlFrom != null)
			this.select.getWhere().addGreateOrEqual(tasks, TasksTable.ITEMS.CONTROL_DATE, this.controlFrom);
		if(this.controlTo != null)
			this.select.getWhere().addLowerOrEqual(tasks, TasksTable.ITEMS.CONTROL_DATE, this.controlTo);
		if(text.length()>0) {
			// The text is wrapped in % and matched with LIKE against seven task and document
			// columns joined by OR, so a match in any one of them is enough.
			String s = "%" + this.text + "%";
			this.select.getWhere().add(Condition.createOr()
					.addLike(tasks, TasksTable.ITEMS.SUBJECT, s)
					.addLike(tasks, TasksTable.ITEMS.COMMENT, s)
					.addLike(tasks, TasksTable.ITEMS.CTRL_NAME, s)
					.addLike(tasks, TasksTable.ITEMS.FROM_NAME, s)
					.addLike(tasks, TasksTable.ITEMS.TO_NAME, s)
					.addLike(docSubj, SubjectsTable.ITEMS.TITLE, s)
					.addLike(docSubj, SubjectsTable.ITEMS.COMMENT, s)
			);
		}
		this.query_modified = false;
	}
}
