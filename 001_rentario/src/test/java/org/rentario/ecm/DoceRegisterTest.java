/*
 * Makes a test database and opens a system session to find admin, then reopens the session as
 * admin and registers three saved documents in the СЗ register. The first two must get the
 * consecutive numbers 001 and 002. After setFormat, the third keeps the count at 03 and carries
 * the current month between the prefix and the number.
 */
package org.rentario.ecm;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.Test;
import org.rentario.base.Rentario;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;
import org.rentario.lifecycle.EcmSystem;
import org.rentario.utils.TestDatabase;

/** Numbering in the install's register of category 'СЗ'. */
public class DoceRegisterTest {
	@Test
	public void numbersFollowEachOtherAndMonthsCountFromOne() throws Exception {
		Properties p = TestDatabase.create("rt_doc_reg");
		// Connects to the test database itself with UTF-8 encoding, and try-with-resources closes
		// the connection.
		try (Connection c = DriverManager.getConnection(TestDatabase.URL + "/rt_doc_reg?useUnicode=true&characterEncoding=UTF-8",
				TestDatabase.ADMIN, TestDatabase.PASSWORD)) {
			Rentario.startSession(p, new EcmSystem(), c);
			Employee admin = Directory.getUserByLogin("admin", c, null);
			Rentario.startSession("admin", p, admin, c);
			DoceRegister register = DoceRegister.loadByCategory("СЗ", admin);
			Date now = new Date();
			assertEquals("СЗ-001", register.registrateDocument(saved(), now, c).number);
			assertEquals("СЗ-002", register.registrateDocument(saved(), now, c).number);
			register.setFormat("$REG/%MM-$P:Y2");
			// "MM" gives the month as 01 to 12, so March gives "СЗ/03-03".
			assertEquals("СЗ/" + new SimpleDateFormat("MM").format(now) + "-03", register.registrateDocument(saved(), now, c).number);
		} finally {
			Rentario.stopSession();
		}
	}

	/**
	 * Each call saves a new document, so every registration gets its own.
	 */
	private static DoceDocument saved() throws Exception {
		DoceDocument d = new DoceDocument();
		d.setDisplayName("Записка");
		d.save();
		return d;
	}
}
