package org.rentario;

/**
 * A file is not found in any storage.
 */
public class DoceFileNotFoundException extends DoceException {
	private static final long serialVersionUID = 1L;

	public DoceFileNotFoundException() {
		super("Файл не найден");
	}
}
