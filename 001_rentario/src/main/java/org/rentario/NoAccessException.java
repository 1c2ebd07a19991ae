package org.rentario;

/**
 * The current user has no access to the requested object.
 */
public class NoAccessException extends DoceException {
	private static final long serialVersionUID = 1L;

	public NoAccessException() {
		super("Нет доступа");
	}
}
