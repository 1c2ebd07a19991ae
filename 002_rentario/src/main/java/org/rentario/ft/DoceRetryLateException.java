package org.rentario.ft;

import org.rentario.DoceException;

/**
 * Text recognition is not finished yet; the same request is to be tried again later.
 */
public class DoceRetryLateException extends DoceException {
	private static final long serialVersionUID = 1L;

	public DoceRetryLateException() {
		super("Распознавание текста не завершено");
	}
}
