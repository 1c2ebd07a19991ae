package org.rentario.ft;

import org.rentario.DoceException;

/**
 * Text recognition of a file is not finished yet; the work is to be retried later.
 */
public class DoceRetryLateException extends DoceException {
	private static final long serialVersionUID = 1L;

	public DoceRetryLateException() {
		super("Распознавание текста не завершено");
	}
}
