/*
 * Runs one-time startup housekeeping at maximum priority, starting after 1000 ms. Each pending
 * admin request of kind 3 deletes every user-bound portlet and page row and is then completed.
 * Afterwards the production calendar with id 0 is created and filled for the current year, or
 * refilled when its January holds no non-working days.
 */
package org.rentario.lifecycle;

import java.sql.Statement;
import java.util.Calendar;
import java.util.Vector;

import org.rentario.base.AdminRequest;
import org.rentario.base.Rentario;
import org.rentario.dir.WorkCalendar;

public class OnStart extends AbstractProcessThread {

	@Override
	public int preferedPriority() {
		return Thread.MAX_PRIORITY;
	}

	@Override
	public String getThreadTitle() {
		return "OnStartUp";
	}

	public void process() throws Exception {
		// The interval is set to 10000 first and to 0 only at the end, so an exception escaping
		// either stage leaves 10000 in place.
		super.setInterval(10000L);

		Vector<AdminRequest> aReqs = AdminRequest.getRequestsFor(3);
		for (AdminRequest areq:aReqs) {
			java.sql.Statement st = Rentario.getConnection().createStatement();
			try {
				st.executeUpdate(
					"DELETE FROM `" + Rentario.getDbName() + "`.`uportlet` WHERE NOT `uportlet_user_lid` IS NULL;");
				st.executeUpdate(
					"DELETE FROM `" + Rentario.getDbName() + "`.`page` WHERE NOT `page_user_lid` IS NULL;");
			} finally {
				st.close();
			}
			// Reached only after both deletes succeed; a failing delete propagates and leaves the
			// request pending.
			areq.complite();
		}

		// Инициализация производственного календаря
		WorkCalendar wc = new WorkCalendar(0);
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		// A null update time means the calendar was never saved, so it is named and stored before
		// its year is filled.
		if (wc.getUpdated()==null) {
			wc.setName("Государственный календарь РФ");
			wc.update();
			wc.fillYear(currentYear);
		} else {
			Calendar firstDay = Calendar.getInstance();
			firstDay.set(currentYear, Calendar.JANUARY, 1, 0, 0, 0);
			Calendar lastDay = Calendar.getInstance();
			lastDay.set(currentYear, Calendar.JANUARY, 31, 0, 0, 0);

			// An empty January for the current year is taken to mean that this year was never
			// filled.
			if (wc.getNotWorkdaysIn(
				firstDay.getTime(), lastDay.getTime()).isEmpty())
				wc.fillYear(currentYear);
		}

		super.setInterval(0L);
	}

	public long getSleepOnStart() {
		return 1000l;
	}
}
