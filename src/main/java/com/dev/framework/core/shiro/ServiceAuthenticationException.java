/*
 * An authentication failure that carries a numeric business code beside its message; since it
 * extends Shiro's AuthenticationException, it can be thrown and caught wherever that exception is.
 */
package com.dev.framework.core.shiro;

import org.apache.shiro.authc.AuthenticationException;

/**
 * A business error raised while authenticating, carrying its code and message.
 */
public class ServiceAuthenticationException extends AuthenticationException {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	private final String errorMsg;

	public ServiceAuthenticationException(int errorCode, String errorMsg, Throwable cause) {
		// The message also goes to the superclass, so getMessage and getErrorMsg return the same
		// text.
		super(errorMsg, cause);
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
