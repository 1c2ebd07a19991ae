package org.rentario.dir.comm;

/**
 * An address that does not fit its comm type.
 */
public class AddressException extends Exception {
	private static final long serialVersionUID = 1L;

	public AddressException(String message) {
		super(message);
	}
}
