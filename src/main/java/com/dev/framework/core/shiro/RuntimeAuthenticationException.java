/*
 * Shiro AuthenticationException subclass whose constructors each pass message and cause straight
 * to the matching superclass constructor.
 */
package com.dev.framework.core.shiro;

import org.apache.shiro.authc.AuthenticationException;

public class RuntimeAuthenticationException extends AuthenticationException {

	private static final long serialVersionUID = 814668379742985304L;

	public RuntimeAuthenticationException() {
        super();
    }

    public RuntimeAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }

    public RuntimeAuthenticationException(String message) {
        super(message);
    }

    public RuntimeAuthenticationException(Throwable cause) {
        super(cause);
    }
}
