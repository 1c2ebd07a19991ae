/*
 * Runs the BusinessTransfer thread once through ThreadRun on a new database per test, then checks
 * who executes the task set for Ivanov. prepare builds the database, two employees and the task,
 * and leaves an admin session on the connection it returns. Each test records an out-of-office
 * rule or a transfer request in sessions of its own, closes the connection, runs the thread, and
 * reads the task back on a new connection through executorOfTask. The field task carries the task
 * to check from setup to that final lookup.
 */
package org.rentario.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;
import org.rentario.base.AdminRequest;
import org.rentario.base.DoceRoutin;
import org.rentario.base.Rentario;
import org.rentario.base.RunTypes;
import org.rentario.delegation.OutOfOfficeDelegation;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;
import org.rentario.ecm.DoceDocument;
import org.rentario.ecm.DoceTask;
import org.rentario.ecm.DoceTemplate;
import org.rentario.ecm.ECM;
import org.rentario.utils.TestDatabase;

public class BusinessTransferTest {
	private Properties p;
	/**
	 * JUnit makes a new instance for each test, so these fields never carry one test's employees
	 * or task into another.
	 */
	private Employee ivanov, petrov;
	private DoceTask task;

	/** A database with Иванов, Петров and a task of Иванов set by the administrator. */
	private Connection prepare(String db) throws Exception {
		p = TestDatabase.create(db);
		Connection c = TestDatabase.connect();
		Rentario.startSession(p, new EcmSystem(), c);
		ivanov = ThreadRun.employee("Иванов", "ivanov");
		petrov = ThreadRun.employee("Петров", "petrov");
		// A session of the admin user is opened on the same connection before the document is
		// made, so the task is set by the administrator.
		Rentario.startSession("admin", p, Directory.getUserByLogin("admin", c, Rentario.getCurrentUser()), c);
		DoceDocument doc = new DoceDocument();
		doc.setDisplayName("О поставке");
		doc.save();
		task = doc.composeTask(null, RunTypes.TODO, ivanov, null);
		task.setSubject("Подготовить договор");
		task.save();
		return c;
	}

	/** The task's executor after the thread ran; its note names Иванов, whose task it was. */
	private Employee executorOfTask() throws Exception {
		Connection c = TestDatabase.connect();
		try {
			Rentario.startSession(p, new EcmSystem(), c);
			// Loaded again by its LID in a system session, so the check sees what the thread
			// stored, not the in-memory task object of setup.
			DoceTask moved = (DoceTask) ECM.getContainer(task.getLID());
			assertEquals("Передача дел от Иванов", moved.getRequestComment());
			return moved.getTo();
		} finally {
			Rentario.stopSession();
			c.close();
		}
	}

	/** Ivanov is out of office from yesterday for a week, with Petrov standing in. */
	private void awayToPetrov() throws Exception {
		away(ivanov, petrov);
	}

	/** The owner is out of office from yesterday for a week, with the stand-in standing in. */
	private void away(Employee owner, Employee standIn) throws Exception {
		OutOfOfficeDelegation away = new OutOfOfficeDelegation(owner);
		Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
		// Starting yesterday rather than now puts the rule already in force when the thread runs a
		// moment later; the end a week ahead keeps it in force.
		from.add(Calendar.DAY_OF_YEAR, -1);
		to.add(Calendar.DAY_OF_YEAR, 7);
		away.setFromDate(from.getTime());
		away.setToDate(to.getTime());
		away.setDefaultTo(standIn);
		away.setEnabled(true);
		away.save();
	}

	@Test
	public void outOfOfficeRuleMovesOpenTasks() throws Exception {
		Connection c = prepare("rt_thr_outofoffice");
		try {
			Rentario.startSession("ivanov", p, ivanov, c);
			awayToPetrov();
		} finally {
			Rentario.stopSession();
			c.close();
		}
		// Session and connection are closed first; ThreadRun opens its own connection and session
		// for the run.
		ThreadRun.once(new BusinessTransfer(), p);
		assertEquals(petrov, executorOfTask());
	}

	@Test
	public void outOfOfficeRuleFollowsTheStandInsOwnRule() throws Exception {
		Connection c = prepare("rt_thr_chain");
		Employee sidorov;
		try {
			// Sidorov is created in the admin session that prepare left open, before the session
			// switches to Petrov and then Ivanov to record their rules.
			sidorov = ThreadRun.employee("Сидоров", "sidorov");
			Rentario.startSession("petrov", p, petrov, c);
			away(petrov, sidorov);
			Rentario.startSession("ivanov", p, ivanov, c);
			awayToPetrov();
		} finally {
			Rentario.stopSession();
			c.close();
		}
		ThreadRun.once(new BusinessTransfer(), p);
		// Ivanov's rule points to Petrov, who is away in turn to Sidorov, so the task must end
		// with Sidorov, not Petrov.
		assertEquals(sidorov, executorOfTask());
	}

	@Test
	public void outOfOfficeRuleGetsPastATaskTheOwnerPassedOn() throws Exception {
		Connection c = prepare("rt_thr_passed");
		try {
			Rentario.startSession("ivanov", p, ivanov, c);
			DoceDocument doc = new DoceDocument();
			doc.setDisplayName("О ремонте");
			doc.save();
			DoceTask own = doc.composeTask(null, RunTypes.TODO, ivanov, null);
			own.setSubject("Составить смету");
			own.save();
			own.delegateTo(petrov);
			own.save();
			// The field task is reassigned here, so executorOfTask checks this later task, not the
			// delegated one above or the one prepare made.
			task = doc.composeTask(null, RunTypes.TODO, ivanov, null);
			task.setSubject("Заказать материалы");
			task.save();
			awayToPetrov();
		} finally {
			Rentario.stopSession();
			c.close();
		}
		ThreadRun.once(new BusinessTransfer(), p);
		assertEquals(petrov, executorOfTask());
	}

	@Test
	public void transferRequestMovesTasksAndRoles() throws Exception {
		Connection c = prepare("rt_thr_transfer");
		DoceRoutin stage;
		try {
			DoceTemplate memo = (DoceTemplate) ECM.getContent(DoceTemplate.getTemplates(Rentario.getCurrentUser(), null).get("").get("Служебная записка"));
			stage = new DoceRoutin(memo);
			Vector<Employee> members = new Vector<Employee>();
			members.add(ivanov);
			stage.setRoleMembers(members);
			stage.update();
			// Only a transfer request is recorded here; the thread must then move both the task
			// and the role membership and remove the request, as the checks below show.
			ivanov.transferBusinessTo(petrov, c);
		} finally {
			Rentario.stopSession();
			c.close();
		}
		ThreadRun.once(new BusinessTransfer(), p);
		assertEquals(petrov, executorOfTask());
		c = TestDatabase.connect();
		try {
			Rentario.startSession(p, new EcmSystem(), c);
			// The routine is rebuilt from its id on a new connection, so its role members come
			// from the database.
			assertEquals(petrov, new DoceRoutin(stage.getId()).getRoleMembers(c).firstElement());
			assertTrue(AdminRequest.getRequestsFor(AdminRequest.REQUEST_TRANSFER_BUSINESS).isEmpty());
		} finally {
			Rentario.stopSession();
			c.close();
		}
	}
}
