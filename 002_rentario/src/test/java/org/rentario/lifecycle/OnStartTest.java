/*
 * Checks one OnStart run through ThreadRun on a new database. A pending remove-user-pages request
 * must delete the administrator's page and portlet rows but keep the shared ones, and the request
 * itself must be gone. The state work calendar must then exist, with 1 January of the current year
 * as a non-working day.
 */
package org.rentario.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Properties;

import org.junit.Test;
import org.rentario.DoceUID;
import org.rentario.base.AdminRequest;
import org.rentario.base.Rentario;
import org.rentario.dir.Directory;
import org.rentario.dir.WorkCalendar;
import org.rentario.utils.TestDatabase;

public class OnStartTest {
	private static final String DB = "rt_thr_onstart";

	/**
	 * Packs two counts into one int: all rows times 100 plus the rows whose user column is not
	 * null, since COUNT of a column skips NULL. One shared row and no user row gives 1*100+0 =
	 * 100; if the administrator's rows survived it would be 2*100+1 = 201. Exact only while the
	 * second count stays below 100.
	 */
	private static int count(Connection c, String table, String userColumn) throws Exception {
		ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*), COUNT(`" + userColumn + "`) FROM `" + DB + "`.`" + table + "`");
		rs.next();
		return rs.getInt(1) * 100 + rs.getInt(2);
	}

	@Test
	public void clearsUserPagesOnRequestAndFillsStateCalendar() throws Exception {
		Properties p = TestDatabase.create(DB);
		Connection c = TestDatabase.connect();
		try {
			Rentario.startSession(p, new EcmSystem(), c);
			int admin = Directory.getUserByLogin("admin", c, Rentario.getCurrentUser()).getLID();
			// a shared page with a portlet, and the administrator's own page with a portlet
			for (Integer user : new Integer[] { null, admin }) {
				PreparedStatement st = c.prepareStatement("INSERT INTO `" + DB + "`.`page` (`page_uid`, `page_user_lid`, `page_idx`) VALUES (?, ?, 0)");
				st.setBytes(1, new DoceUID().getBytes());
				st.setObject(2, user);
				st.executeUpdate();
				st = c.prepareStatement("INSERT INTO `" + DB + "`.`uportlet` (`uportlet_uid`, `uportlet_user_lid`) VALUES (?, ?)");
				st.setBytes(1, new DoceUID().getBytes());
				st.setObject(2, user);
				st.executeUpdate();
			}
			AdminRequest.createRemoveUserPagesRequest();
		} finally {
			Rentario.stopSession();
		}
		ThreadRun.once(new OnStart(), p);
		try {
			Rentario.startSession(p, new EcmSystem(), c);
			assertEquals(100, count(c, "page", "page_user_lid"));
			assertEquals(100, count(c, "uportlet", "uportlet_user_lid"));
			assertTrue(AdminRequest.getRequestsFor(AdminRequest.REQUEST_REMOVE_USERPAGES).isEmpty());
			WorkCalendar state = new WorkCalendar(0);
			assertEquals("Государственный календарь РФ", state.getName());
			Calendar newYear = Calendar.getInstance(), yearBefore = Calendar.getInstance();
			newYear.set(newYear.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
			newYear.set(Calendar.MILLISECOND, 0);
			yearBefore.setTime(newYear.getTime());
			// The range runs from the day before 1 January to 1 January, so its first non-working
			// day must be the new year itself.
			yearBefore.add(Calendar.DAY_OF_YEAR, -1);
			assertEquals(newYear.getTime().getTime(), state.getNotWorkdaysIn(yearBefore.getTime(), newYear.getTime()).firstElement().getTime());
		} finally {
			Rentario.stopSession();
			c.close();
		}
	}
}
