/*
 * Thin wrapper that hands Runnable tasks to an ExecutorService. The pool must be supplied through
 * the constructor or setThreadPool before post is called, since post uses it directly; the Future
 * from submit is dropped, so a task's exceptions are not reported to the poster.
 */
package com.dev.framework.http.core;

import java.util.concurrent.ExecutorService;

/**
 * 
 * Handler 异步处理句柄
 */
public class Handler {
	private ExecutorService threadPool = null;
	

	public Handler() {
	}

	public Handler(ExecutorService threadPool) {
		this.threadPool = threadPool;
	}

	public ExecutorService getThreadPool() {
		return threadPool;
	}

	public void setThreadPool(ExecutorService threadPool) {
		this.threadPool = threadPool;
	}

	public void post(Runnable task) {
		threadPool.submit(task);
	}
}
