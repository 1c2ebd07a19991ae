/*
 * Checks that a DoceAdmins membership saved while Employee.get still answers from its cache shows
 * up after one NamesCacheManager run through ThreadRun. The test's connection stays open across
 * both sessions and is closed only after the final check.
 */
package org.rentario.lifecycle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Properties;

import org.junit.Test;
import org.rentario.base.Rentario;
import org.rentario.dir.Employee;
import org.rentario.dir.Group;
import org.rentario.utils.TestDatabase;

public class NamesCacheManagerTest {
	@Test
	public void refreshesCachedGroupMembership() throws Exception {
		Properties p = TestDatabase.create("rt_thr_names");
		Connection c = TestDatabase.connect();
		int ivanov;
		try {
			Rentario.startSession(p, new EcmSystem(), c);
			ivanov = ThreadRun.employee("Иванов", "ivanov").getLID();
			assertFalse(Employee.get(ivanov).isMemberOf("DoceAdmins"));
			Group admins = Group.get("DoceAdmins", c);
			admins.addToMembers(Employee.get(ivanov));
			admins.save(c);
			// still the cached membership
			assertFalse(Employee.get(ivanov).isMemberOf("DoceAdmins"));
		} finally {
			Rentario.stopSession();
		}
		// The test's session is stopped first; ThreadRun runs the thread on a connection of its
		// own.
		ThreadRun.once(new NamesCacheManager(), p);
		try {
			Rentario.startSession(p, new EcmSystem(), c);
			assertTrue(Employee.get(ivanov).isMemberOf("DoceAdmins"));
		} finally {
			Rentario.stopSession();
			c.close();
		}
	}
}
