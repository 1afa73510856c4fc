/*
 * Provides a cross-process lock on a ZooKeeper path through Curator's InterProcessMutex. Callers
 * acquire it with a timeout, do their work, then release it from the same thread. Any Curator
 * failure reaches the caller as a ServiceException with code 1.
 */
package com.dev.framework.service.systemService.zookeeper;

import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.core.util.ApplicationUtils;
import com.dev.framework.service.systemService.FrameworkLockMutex;
import com.dev.framework.service.systemService.GlobalLockMutex;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;

public class FrameworkLockMutexImpl implements FrameworkLockMutex, GlobalLockMutex {

	
	private CuratorFramework curatorFramework;

	private InterProcessMutex lock = null;

	public FrameworkLockMutexImpl(String path) {
		curatorFramework = ApplicationUtils.getService(CuratorFramework.class);
		lock = new InterProcessMutex(curatorFramework, path);
	}

	
	/**
	 * Returns false, rather than throwing, when the lock is not obtained within the given time.
	 */
	public boolean acquire(long time, TimeUnit unit) throws ServiceException {
		try {
			return lock.acquire(time, unit);
		} catch (Exception e) {
			throw new ServiceException(1, e.getMessage(), e);
		}
	}

	
	public void release() throws ServiceException {
		try {
			lock.release();
		} catch (Exception e) {
			throw new ServiceException(1, e.getMessage(), e);
		}
	}
}
