package org.rentario.lifecycle;

import java.sql.Connection;
import java.util.Properties;

import org.rentario.DoceProperties;
import org.rentario.base.Rentario;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;
import org.rentario.utils.TestDatabase;

/**
 * Runs a background thread's process() once the way AbstractProcessThread.run does: in a Rentario
 * session of the system user on a fresh connection, dropped with the directory cache afterwards.
 */
final class ThreadRun {
	private ThreadRun() {}

	static void once(AbstractProcessThread t, Properties profile) throws Exception {
		t.wfeProps = new DoceProperties();
		t.wfeProps.putAll(profile);
		t.me = EcmSystem.load(Integer.parseInt(profile.getProperty("rentario.jdbc.siteId")));
		Connection c = TestDatabase.connect();
		try {
			Rentario.startSession(t.getVThreadTitle(), t.wfeProps, t.me, c);
			t.process();
		} finally {
			Rentario.stopSession();
			Directory.clear();
			c.close();
		}
	}

	/** A new employee of the administrator's department, saved. */
	static Employee employee(String lastName, String login) throws Exception {
		Employee admin = Directory.getUserByLogin("admin", Rentario.getConnection(), Rentario.getCurrentUser());
		Employee e = new Employee(admin.getParentDep(Rentario.getConnection()));
		e.setLastName(lastName);
		e.setLogin(login);
		e.save(Rentario.getConnection());
		return e;
	}
}
