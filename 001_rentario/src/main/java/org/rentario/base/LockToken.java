package org.rentario.base;

import org.rentario.DoceUID;
import org.rentario.dir.Employee;

/**
 * An in-memory lock of one object (uuid) held by a user for timeout ms; refresh starts the
 * timeout again.
 */
class LockToken {
	private final String token = new DoceUID().toString();
	private final String uuid;
	private final long timeout;
	private final Employee user;
	private long expires;

	LockToken(String uuid, long timeout, Employee user) {
		this.uuid = uuid;
		this.timeout = timeout;
		this.user = user;
		refresh();
	}

	String getToken() {
		return token;
	}

	String getUUID() {
		return uuid;
	}

	Employee getUser() {
		return user;
	}

	boolean isValid() {
		return System.currentTimeMillis() < expires;
	}

	void refresh() {
		expires = System.currentTimeMillis() + timeout;
	}
}
