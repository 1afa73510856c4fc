package com.dev.framework.core.concurrent;

import java.util.Arrays;

/**
 * A task could not be run or failed: names the bean, the method and the arguments.
 */
public class ConcurrentException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConcurrentException(String beanName, String methodName, Object[] args) {
		super(message(beanName, methodName, args));
	}

	public ConcurrentException(String beanName, String methodName, Object[] args, Throwable cause) {
		super(message(beanName, methodName, args), cause);
	}

	/**
	 * Arrays.toString yields "null" for a null args array and "[]" for an empty one, e.g. "task
	 * a.b[1, x] failed".
	 */
	private static String message(String beanName, String methodName, Object[] args) {
		return "task " + beanName + "." + methodName + Arrays.toString(args) + " failed";
	}
}
