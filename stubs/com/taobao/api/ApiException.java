/*
 * Stand-in for the Taobao Open Platform (TOP) Java SDK, which no package registry serves.
 * Written from the public description of the TOP HTTP API (signed form POST, JSON answer).
 */
package com.taobao.api;

/**
 * A TOP call could not be made or its answer could not be read.
 */
public class ApiException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Unlike the SDK class, this carries no error code fields.
	 */
	public ApiException(String message) {
		super(message);
	}

	public ApiException(String message, Throwable cause) {
		super(message, cause);
	}
}
