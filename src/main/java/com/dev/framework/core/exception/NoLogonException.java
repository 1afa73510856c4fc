package com.dev.framework.core.exception;

/**
 * Unchecked exception, built with or without a message, so callers need not declare it.
 */
public class NoLogonException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public NoLogonException() {
		super();
	}
	public NoLogonException(String message) {
		super(message);
	}
}
