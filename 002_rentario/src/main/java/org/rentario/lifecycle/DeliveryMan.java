/*
 * Background thread that runs three passes in order on each run. Tasks in delivery status whose
 * recipient is on this site get the PROCESS_DELIVER workflow step, and tasks whose alert date has
 * passed get PROCESS_ALERT. Unsent messages are then sent to communities and saved. Each pass has
 * its own try, so a failure in one does not stop the later ones. Rows that fail individually are
 * logged and left for the next run.
 */
package org.rentario.lifecycle;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.rentario.DoceException;
import org.rentario.base.DoceMessage;
import org.rentario.base.Rentario;
import org.rentario.dir.Employee;
import org.rentario.ecm.DoceTask;
import org.rentario.ecm.ECM;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.AclTable;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.MessagesTable;
import org.rentario.jdbc.tables.TasksTable;

public class DeliveryMan extends AbstractProcessThread {

	public long getSleepOnStart() {
		return 90000;
	}
	
	public String getThreadTitle() {
		return "DeliveryMan";
	}
	
	public void process() throws Exception {
		try {
			convertGroupTasks();
		} catch (Exception e) {
			LOGGER.error("Error on group-task expansion, some jobs stay in queue", e);
		}
		try {
			sendAlerts();
		} catch (Exception e) {
			LOGGER.error("Error on sending task alerts, some jobs stay in queue", e);
		}
		try {
			delayedSend();
		} catch (Exception e) {
			LOGGER.error("Error on sending messages to user communities, some jobs stay in queue", e);
		}
		super.setLastComplite(new Date());
	}
	
	
	/**
	 * Reads every column of the messages whose SENDED value is 0 and builds a Message from each
	 * row. A failed send is logged with the message ID, and the loop moves on.
	 */
	private void delayedSend() throws SQLException, DoceException {
		MessagesTable mt = new MessagesTable();
		
		PreparedStatement st = mt.addToResult(MessagesTable.ITEMS.ANY, mt)
				.setWhere(Condition.createAnd()
						.addEqual(mt, MessagesTable.ITEMS.SENDED, 0))
				.prepareSelect();
		try {
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				try {
					new Message(rs).sendAndUpdate();
				} catch (Exception e) {
					LOGGER.warn("Message is not delivered "+rs.getString("ID"), e);
				}
			}
			rs.close();
		} finally {
			st.close();
		}

	}
	
	/**
	 * Joins tasks to ACL entries with a level above 0 and to the content rows of users whose home
	 * site is this site, keeping tasks whose alert date is before now. A task with several such
	 * users yields several rows.
	 */
	private void sendAlerts() throws SQLException, DoceException {
		TasksTable tt = new TasksTable();
		AclTable acl = new AclTable();
		ContentTable cnt = new ContentTable();
		PreparedStatement st = tt.addToResult(TasksTable.ITEMS.LID, tt)
				.joinWith(tt, acl, AbstractTable.JOINS.INNER, TasksTable.ITEMS.LID, AclTable.ITEMS.CNT_LID)
				.joinWith(acl, cnt, AbstractTable.JOINS.INNER, AclTable.ITEMS.USER_LID, ContentTable.ITEMS.LID)
				.setWhere(Condition.createAnd()
						.addEqual(cnt, ContentTable.ITEMS.HOME_SITE, Rentario.getSiteId())
						.addGreate(acl, AclTable.ITEMS.LEVEL, 0)
						.addLower(tt, TasksTable.ITEMS.ALERT_DATE, new Date()))
				.prepareSelect();
		
		try {
			ResultSet rs = st.executeQuery();
			Set<String> handled = new HashSet<String>();
			while (rs.next()) {
				try {
					// A task id is added to the set only after its lock is obtained. For example,
					// if task 17 appears in two rows, the first handles it and the second is
					// skipped; if the first lock fails, the second row tries again.
					if (handled.contains(rs.getString(1))) {
						continue;
					}
					String token = Rentario.lock(lockingTimeout(), rs.getString(1));
					if(token!=null) {
						handled.add(rs.getString(1));
						try {
							DoceTask t = (DoceTask) ECM.getContainer(rs.getInt(1));
							t.setWfTask(DoceTask.PROCESS_ALERT);
							t.save();
						} finally {
							Rentario.unlock(token);
						}
					}
				} catch(Exception e) {
					LOGGER.warn("Alert is not sended by task "+rs.getString(1), e);
				}
			}
			rs.close();
		} finally {
			st.close();
		}
	}
	
	/**
	 * Selects tasks with status S_DELIVERY and advances only those whose recipient's home site
	 * matches this thread's employee; the other tasks stay in that status.
	 */
	private void convertGroupTasks() throws SQLException, DoceException {
		TasksTable tt = new TasksTable();
		
		PreparedStatement pst = tt.addToResult(TasksTable.ITEMS.LID, tt)
				.setWhere(Condition.createAnd()
						.addEqual(tt, TasksTable.ITEMS.STATUS, DoceTask.S_DELIVERY))
				.prepareSelect();
		try {
			ResultSet rs = pst.executeQuery();
			while (rs.next()) {
				String tid = rs.getString(1);
				try {
					DoceTask task = (DoceTask) ECM.getContainer(rs.getInt(1));
					Employee user = task.getTo();
					if(user.getHomeSiteId() == me.getHomeSiteId()) {
						task.setWfTask(DoceTask.PROCESS_DELIVER);
						task.save();
					}
				} catch(Exception e) {
					LOGGER.warn("Task not delivered "+tid, e);
				}
			}
			rs.close();
		} finally {
			pst.close();
		}

	}
	
	/**
	 * Makes the DoceMessage send and save steps available to this thread. Each step calls
	 * Rentario.getConnection() separately, and the save runs only after sendToComm returns without
	 * throwing.
	 */
	private class Message extends DoceMessage {
		private static final long serialVersionUID = 1L;
		Message(ResultSet rs) throws DoceException {
			super(rs);
		}
		void sendAndUpdate() throws DoceException {
			super.sendToComm(Rentario.getConnection());
			super.save(Rentario.getConnection());
		}
	}

}
