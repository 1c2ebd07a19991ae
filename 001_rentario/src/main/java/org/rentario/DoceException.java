package org.rentario;

/**
 * The checked exception of every Rentario operation.
 */
public class DoceException extends Exception {
	private static final long serialVersionUID = 1L;

	public DoceException() {
		super();
	}

	public DoceException(String message) {
		super(message);
	}

	public DoceException(String message, Throwable cause) {
		super(message, cause);
	}
}
