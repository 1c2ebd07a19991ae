/*
 * Exercises DbUtils schema handling on throwaway databases made by TestDatabase.create: release
 * checking and upgrade, the storage lock held across checkRelease, and a repeated install. Each
 * test opens a system session on an administrator connection and stops it, closing the connection,
 * in finally.
 */
package org.rentario.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Test;
import org.rentario.base.Rentario;
import org.rentario.lifecycle.EcmSystem;
import org.w3c.dom.Document;

public class DbUtilsTest {

	@Test
	public void checkReleaseAcceptsNewDatabaseAndUpgradesOlder() throws Exception {
		Properties p = TestDatabase.create("rt_schema_release");
		Connection c = TestDatabase.connect();
		Rentario.startSession(p, new EcmSystem(), c);
		try {
			assertTrue(DbUtils.checkRelease(c, p));
			assertTrue(DbUtils.isDbReleaseCorrect(c, p));
			// Setting RELEASE to 20 makes the schema read as older. checkRelease must then upgrade
			// it, so that getDbRelease equals DbUtils.RELEASE.
			c.createStatement().executeUpdate("UPDATE `rt_schema_release`.`const` SET `const_val`='20' WHERE `const_var`='RELEASE'");
			assertFalse(DbUtils.isDbReleaseCorrect(c, p));
			assertTrue(DbUtils.checkRelease(c, p));
			assertEquals(DbUtils.RELEASE, DbUtils.getDbRelease(c, p));
		} finally {
			Rentario.stopSession();
			c.close();
		}
	}

	@Test
	public void checkReleaseOfACorrectDatabaseKeepsTheStorageLockOfAnother() throws Exception {
		Properties p = TestDatabase.create("rt_schema_lock");
		Connection c = TestDatabase.connect();
		Rentario.startSession(p, new EcmSystem(), c);
		// another thread holds the lock for its upgrade
		assertTrue(DbUtils.lockStorages());
		try {
			assertTrue(DbUtils.checkRelease(c, p));
			// The lock taken above is still held, so a second attempt fails.
			assertFalse(DbUtils.lockStorages());
		} finally {
			// Releasing the lock in finally keeps it from outliving the test.
			DbUtils.unlockStorages();
			Rentario.stopSession();
			c.close();
		}
	}

	@Test
	public void installAgainFromSameDocumentAddsNothing() throws Exception {
		Properties p = TestDatabase.create("rt_schema_reinstall");
		Document setup = TestDatabase.setupDocument();
		Connection c = TestDatabase.connect();
		Rentario.startSession(p, new EcmSystem(), c);
		try {
			DbUtils.install(setup, p, c);
			// install writes the site id into p.
			assertEquals("2", p.getProperty("rentario.jdbc.siteId"));
			int count = count(c);
			DbUtils.install(setup, p, c);
			// The second install of the same document adds no row to cnt.
			assertEquals(count, count(c));
		} finally {
			Rentario.stopSession();
			c.close();
		}
	}

	private static int count(Connection c) throws Exception {
		// Counts the cnt rows in the reinstall test's own schema only.
		ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM `rt_schema_reinstall`.`cnt`");
		rs.next();
		return rs.getInt(1);
	}
}
