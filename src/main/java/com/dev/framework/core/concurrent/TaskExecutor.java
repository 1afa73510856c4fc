package com.dev.framework.core.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Runs work on another thread: a bean's method by name, a Callable or a Runnable.
 */
public interface TaskExecutor {

	/**
	 * The bean and method are looked up by name, and args are passed to the method in the given
	 * order.
	 */
	Future<?> execute(String beanName, String method, Object... args) throws ConcurrentException;

	Future<?> execute(Callable<?> callable) throws ConcurrentException;

	void execute(Runnable runnable) throws ConcurrentException;
}
