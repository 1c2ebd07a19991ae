package org.rentario.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Properties;

import org.junit.Test;
import org.rentario.base.Rentario;
import org.rentario.lifecycle.EcmSystem;

public class DbUtilsTest {

	@Test
	public void checkReleaseAcceptsNewDatabaseAndUpgradesOlder() throws Exception {
		Properties p = TestDatabase.create("rt_schema_release");
		Connection c = TestDatabase.connect();
		Rentario.startSession(p, new EcmSystem(), c);
		try {
			assertTrue(DbUtils.checkRelease(c, p));
			assertTrue(DbUtils.isDbReleaseCorrect(c, p));
			c.createStatement().executeUpdate("UPDATE `rt_schema_release`.`const` SET `const_val`='20' WHERE `const_var`='RELEASE'");
			assertFalse(DbUtils.isDbReleaseCorrect(c, p));
			assertTrue(DbUtils.checkRelease(c, p));
			assertEquals(DbUtils.RELEASE, DbUtils.getDbRelease(c, p));
		} finally {
			Rentario.stopSession();
			c.close();
		}
	}
}
