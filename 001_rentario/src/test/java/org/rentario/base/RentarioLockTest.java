/*
 * Switches one thread between two users' sessions. While a's lock is live, b's lock call returns
 * null and the getters still report a and a's token. restartSession brings a's session back so
 * that a can unlock.
 */
package org.rentario.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.rentario.dir.Employee;
import org.rentario.lifecycle.EcmSystem;

/** One object locked in turn by two users' sessions. */
public class RentarioLockTest {
	@After
	public void stop() {
		Rentario.stopSession();
	}

	@Test
	public void secondUserWaitsForUnlock() throws Exception {
		Properties p = new Properties();
		Employee a = new EcmSystem(), b = new Employee() {
			private static final long serialVersionUID = 1L;
		};
		String uuid = "K0123456789ABCDEF0123456789ABCDEF";

		DoceSession sa = Rentario.startSession("a", p, a, null);
		String ta = Rentario.lock(60000, uuid);
		assertNotNull(ta);

		Rentario.startSession("b", p, b, null);
		// A refused lock gives null, not a token.
		assertNull(Rentario.lock(60000, uuid));
		assertSame(a, Rentario.getCurrentLocker(uuid));
		assertEquals(ta, Rentario.getCurrentToken(uuid));

		Rentario.restartSession(sa, p, null);
		Rentario.unlock(ta);
		assertNull(Rentario.getCurrentLocker(uuid));

		Rentario.startSession("b", p, b, null);
		// A 1 ms timeout, so the 20 ms sleep below outlasts it.
		String tb = Rentario.lock(1, uuid);
		assertNotNull(tb);
		Thread.sleep(20);
		// an expired lock is released when the next user asks
		Rentario.restartSession(sa, p, null);
		// a gets the lock back although b never unlocked.
		assertNotNull(Rentario.lock(60000, uuid));
		assertSame(a, Rentario.getCurrentLocker(uuid));
	}
}
