/*
 * Synchronizes the core calendar with the public calendar at most once per 24 hours, unless the
 * property rentario.services.disable is "yes" in any letter case.
 */
package org.rentario.lifecycle;

import java.util.Calendar;
import java.util.Date;

import org.rentario.client.CalendarSynchronizer;
import org.rentario.client.PublicCalendar;

public class PublicResourses extends AbstractProcessThread {

	public long getSleepOnStart() {
		return 15l;
	}

	@Override
	public String getThreadTitle() {
		return "PublicResources";
	}

	public void process() throws Exception {
		super.setInterval(300000L);
		// Синхронизация ядра с общим календарем
		if (!super.wfeProps.getProperty("rentario.services.disable", "")
				.toLowerCase().equals("yes")) {
			Date last = super.getLastComplite();
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_YEAR, -1);
			// True only when the last completion is more than 24 hours ago; for example, a sync 20
			// hours ago is skipped.
			if (c.getTime().after(last)) {
				(new CalendarSynchronizer())
					.syncronizeWith(PublicCalendar.get());
				// Set only after a successful sync, so a failing sync keeps the old time and the
				// 24-hour check passes again.
				super.setLastComplite(new Date());
			}
		}

		super.setInterval(86400000L);
	}
}
