/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.branerex.exception;

public class ApplicationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ApplicationException(String msg) {
		super(msg);
	}
}
