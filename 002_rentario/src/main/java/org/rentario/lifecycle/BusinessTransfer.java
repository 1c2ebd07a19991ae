/*
 * Background thread that moves work from one employee to another. The first pass handles admin
 * requests of kind 2. It transfers the open tasks of "from" to "to" under a per-task lock, moves
 * folder ACL entries and swaps role membership. The request is completed only if every task lock
 * was obtained. The second pass finds owners of enabled type-2 rules whose date window covers now
 * and reassigns their non-read tasks to the delegation target. When every task was handled, it
 * enables their out-of-office profile. Errors for one request or owner are logged and the loop
 * continues.
 */
package org.rentario.lifecycle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Vector;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.AclEntry;
import org.rentario.base.AdminRequest;
import org.rentario.base.DoceACL;
import org.rentario.base.DoceContent;
import org.rentario.base.DoceRoutin;
import org.rentario.base.Rentario;
import org.rentario.base.RunTypes;
import org.rentario.delegation.DoceDelegation;
import org.rentario.delegation.OutOfOfficeDelegation;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;
import org.rentario.ecm.DoceFolder;
import org.rentario.ecm.DoceTask;
import org.rentario.ecm.ECM;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.RulesTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.rentario.jdbc.tables.TasksTable;

public class BusinessTransfer extends AbstractProcessThread
{
	public String getThreadTitle() {
		return "Rentario BusinessTransfer";
	}
	
	public void process() throws Exception {
		Connection c = Rentario.getConnection();
		Vector<AdminRequest> reqs = AdminRequest.getRequestsFor(2);
			for(AdminRequest req: reqs) {
				try {
					
					boolean someLeft = false;
					Employee from = (Employee)req.data.getContact("from", c, me);
					Employee to = (Employee)req.data.getContact("to", c, me);
					TasksTable tasksTab = new TasksTable();
					AbstractTable select = DoceTask.getUserTasksTable(from, null, tasksTab, new ContentTable(), new ContentTable(), new SubjectsTable());
					// Only tasks with a status below 4 are transferred.
					select.getWhere().addLower(tasksTab, TasksTable.ITEMS.STATUS, 4);
					Vector<DoceTask> tl = DoceTask.load(select, null);
					for(DoceTask task: tl) {
						// The lock is keyed on the task's universal id. If it is not obtained
						// within lockingTimeout(), the task is skipped and the request stays open
						// for the next run.
						String token = Rentario.lock(lockingTimeout(), task.getUniversalID().toString());
						if(token!=null) {
							try {
								task.transfer(c, to);
							} finally {
								Rentario.unlock(token);
							}
						} else someLeft = true;
					}
					// transferFolderAccess returns its someLeft flag, which it never sets to true,
					// so completion here depends on the task locks.
					someLeft = someLeft || transferFolderAccess(ECM.getContent(null, 0, 0, -1), from, to, c);
					Vector<DoceRoutin> routins = DoceRoutin.getUserRoles(from, c);
					for(DoceRoutin r: routins) {
						Vector<Employee> v = r.getRoleMembers(c);
						// "to" takes the exact position of "from", which keeps the member order;
						// for example [a, from, b] becomes [a, to, b].
						int index = v.indexOf(from);
						v.remove(index);
						v.insertElementAt(to, index);
						r.setRoleMembers(v);
						r.update();
					}
					if(!someLeft) req.complite();
				} catch(Exception e) {
					LOGGER.error(getVThreadTitle(), e);
				}
			}
			
			Date dnow = new Date();
			RulesTable rt = new RulesTable();
			// Selects each rule owner once (grouped) where TYPE is 2, ENABLED is above 0,
			// FROM_DATE is before now and TO_DATE is after now.
			PreparedStatement st = rt.addToResult(RulesTable.ITEMS.OWNER, rt)
						.setWhere(Condition.createAnd().
								addEqual(rt, RulesTable.ITEMS.TYPE, 2).
								addGreate(rt, RulesTable.ITEMS.ENABLED, 0).
								addLower(rt, RulesTable.ITEMS.FROM_DATE, dnow).
								addGreate(rt, RulesTable.ITEMS.TO_DATE, dnow)
						)
						.setGrouping(rt, RulesTable.ITEMS.OWNER).prepareSelect();
			try {
				ResultSet rs = st.executeQuery();
				while (rs.next()) {
					try {
						Employee from = Employee.get(rs.getInt(1));
						OutOfOfficeDelegation profile = new OutOfOfficeDelegation(from);
						boolean someLeft = false;
						TasksTable tasksTab = new TasksTable();
						AbstractTable select = DoceTask.getUserTasksTable(from, null, tasksTab, new ContentTable(), new ContentTable(), new SubjectsTable());
						select.getWhere().addLower(tasksTab, TasksTable.ITEMS.STATUS, 4);
						Vector<DoceTask> tl = DoceTask.load(select, null);
						for(DoceTask task: tl) {
							// Tasks with the READ run type are left with their current recipient.
							if(!task.getRunType().equals(RunTypes.READ)) {
								String token = Rentario.lock(lockingTimeout(), task.getUniversalID().toString());
								if(token!=null) {
									try {
										Employee to = new DoceDelegation(task, true).getTo();
										if(to!=null) {
											// No transfer is made when the delegation target is
											// already the task's recipient.
											if(!to.equals(task.getTo()))
												task.transfer(c, to);
											else LOGGER.debug("Передача при включении правил - делегирование самому себе!");
										} else {LOGGER.warn("Передача при включении правил - делегирование неопределено!"); }
									} finally {
										Rentario.unlock(token);
									}
								} else someLeft = true;
							}
						}
						// The profile is enabled only after all of the owner's tasks were locked,
						// so owners with skipped tasks are retried on the next run.
						if(!someLeft) {
							profile.setEnabled(true);
							profile.save();
						}
					} catch(Exception e) {
						LOGGER.error(getVThreadTitle(), e);
					}
					
				}
				rs.close();
			} finally {
				st.close();
			}
		super.setLastComplite(new Date());
	}
	
	@SuppressWarnings("unused")
	private boolean transferFolderAccess(Vector<DoceContent> contents, Employee from, Employee to, Connection c) throws DoceException {
		boolean someLeft = false;
		for(DoceContent dc: contents) {
			if(dc instanceof DoceFolder && dc.getCurrentAccess(from)>=10) {
				DoceFolder f = (DoceFolder)dc;
				if(f.getUniversalID().getClassID()!=DoceClass.DEPARTMENT.getId()) {
					boolean modified = false;
					Vector<AclEntry> entries = f.getACL4(DoceACL.PLAINS.BASE);
					int index = -1;
					for (int k = 0; k < entries.size(); k++) if (entries.get(k).getLID() == from.getLID()) index = k;
					if(index>=0) {
						int i = entries.get(index).getAccessLevel();
						f.setAccessLevel(from, 0, DoceACL.PLAINS.BASE);
						f.setAccessLevel(to, i, DoceACL.PLAINS.BASE);
						modified = true;
					}
					if(modified) f.save();
				}
				transferFolderAccess(ECM.getContent(f, 0, 0), from, to, c);
			}
		}
		return someLeft;
	}

	/**
	 * Start delay of 60000, shorter than the 90000 used by DeliveryMan.
	 */
	public long getSleepOnStart() {
		return 60000l;
	}
}
