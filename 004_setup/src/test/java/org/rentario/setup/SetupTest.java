/*
 * Drives Setup directly, without the console: each answer goes in through a setter, create builds
 * both schemas, and a Rentario session on the admin connection then loads the admin user. The
 * checks are that the user has the organisation name and is a member of DoceAdmins, that the group
 * exists, and that only the full password is accepted.
 */
package org.rentario.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.junit.Test;
import org.rentario.base.Rentario;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;
import org.rentario.dir.Group;
import org.rentario.lifecycle.EcmSystem;

public class SetupTest {
	private static final String URL = System.getProperty("rentario.test.db.url", "jdbc:mysql://127.0.0.1:3306");
	private static final String ADMIN = System.getProperty("rentario.test.db.admin", "rtadmin");
	private static final String PASSWORD = System.getProperty("rentario.test.db.password", "rtadmin");
	private static final String DB = "rt_schema_setup";

	@Test
	public void createMakesDatabaseWhereAdminLogsIn() throws Exception {
		Connection c = DriverManager.getConnection(URL, ADMIN, PASSWORD);
		try {
			// Both schemas are dropped first so that create always starts from nothing.
			c.createStatement().execute("DROP SCHEMA IF EXISTS `" + DB + "`");
			c.createStatement().execute("DROP SCHEMA IF EXISTS `" + DB + "_s`");
			Setup setup = new Setup(null);
			setup.setDatabaseUrl(URL);
			setup.setDatabaseName(DB);
			setup.setDatabaseUser(DB);
			setup.setDatabasePassword(DB);
			setup.setSqlAdminName(ADMIN);
			setup.setSqlAdminPassword(PASSWORD);
			setup.setStorageUrl(URL);
			setup.setStorageName(DB + "_s");
			setup.setStorageDatasourceName("");
			// Cyrillic letters and '&' must come back unchanged from the directory.
			setup.setOrgName("Тест & Ко");
			setup.setDoceAdminPassword("p4ss$1");
			setup.create(null);

			Properties p = new Properties();
			p.setProperty("rentario.jdbc.engine", "mysql");
			p.setProperty("rentario.jdbc.database", DB);
			Rentario.startSession(p, new EcmSystem(), c);
			Employee admin = Directory.getUserByLogin("admin", c, Rentario.getCurrentUser());
			assertEquals("Тест & Ко", admin.getOrgName());
			assertTrue(admin.isMemberOf("DoceAdmins"));
			assertFalse(Group.get("DoceAdmins", c).isNew());
			// A prefix of the real password must be refused.
			assertFalse(admin.checkPassword("p4ss", c, p));
			assertTrue(admin.checkPassword("p4ss$1", c, p));
		} finally {
			// Runs even when a check fails, so no session or connection outlives the test.
			Rentario.stopSession();
			c.close();
		}
	}
}
