/*
 * A checked exception carrying an int code and a message. The message is kept in Throwable and in
 * errorMsg, and getMessage returns errorMsg, so setErrorMsg also changes what getMessage and stack
 * traces report.
 */
package com.dev.framework.core.exception;

/**
 * A business error with a code and a message.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	private int errorCode;

	private String errorMsg;

	/**
	 * Leaves the code at 0 and the message null.
	 */
	public ServiceException() {
		super();
	}

	public ServiceException(int errorCode, String errorMsg) {
		super(errorMsg);
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public ServiceException(int errorCode, String errorMsg, Throwable cause) {
		super(errorMsg, cause);
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	@Override
	public String getMessage() {
		return errorMsg;
	}
}
