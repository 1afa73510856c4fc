/*
 * An unchecked wrapper for JSON conversion failures that keeps the underlying cause.
 */
package com.dev.framework.core.json;

/**
 * A JSON conversion failed.
 */
public class FrameworkJsonException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FrameworkJsonException(String message, Throwable cause) {
		super(message, cause);
	}
}
