package com.dev.framework.http.core;

/**
 * Failure of a remote request, carrying the RequestErrorCode (or server error code) and its message.
 */
public class RemoteRequestException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Either a RequestErrorCode value or the raw code from the error_code header.
	 */
	private int errorCode;

	public RemoteRequestException(int errorCode, String errorMsg) {
		super(errorMsg);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
