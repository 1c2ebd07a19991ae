/*
 * Runs PublicResourses once with the public calendar URL pointed at a local file, then checks that
 * the state work calendar has its name and the holidays from that file.
 */
package org.rentario.lifecycle;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.junit.Test;
import org.rentario.base.Rentario;
import org.rentario.client.PublicCalendar;
import org.rentario.dir.WorkCalendar;
import org.rentario.utils.TestDatabase;

public class PublicResoursesTest {
	/**
	 * clear() zeroes every field, seconds and milliseconds included, so two calls for the same day
	 * give equal Dates, as assertEquals needs.
	 */
	private static Date at(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month, day, 10, 0);
		return cal.getTime();
	}

	@Test
	public void stateCalendarSynchronisedFromPublicDocument() throws Exception {
		Properties p = TestDatabase.create("rt_thr_calendar");
		p.setProperty(PublicCalendar.URL_PROPERTY,
				new File(System.getProperty("basedir", "."), "../stubs/calendar/public-2026.xml").toURI().toString());
		ThreadRun.once(new PublicResourses(), p);
		Connection c = TestDatabase.connect();
		try {
			Rentario.startSession(p, new EcmSystem(), c);
			WorkCalendar state = new WorkCalendar(0);
			assertEquals("Государственный календарь РФ", state.getName());
			// Friday 8 May 2026: 9 and 10 May are the weekend and 11 May the day off for 9 May
			assertEquals(at(2026, Calendar.MAY, 12), state.add(at(2026, Calendar.MAY, 8), 1));
		} finally {
			Rentario.stopSession();
			c.close();
		}
	}
}
