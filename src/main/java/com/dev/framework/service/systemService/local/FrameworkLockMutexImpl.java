/*
 * Provides named locks kept in a static map from path to ReentrantLock, so all instances built
 * with the same path share one lock. The constructor creates the lock on first use of a path;
 * acquire and release look it up again by the current path.
 */
package com.dev.framework.service.systemService.local;

import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.service.systemService.FrameworkLockMutex;
import com.dev.framework.service.systemService.GlobalLockMutex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 *框架内置的互斥锁实现
 */
public class FrameworkLockMutexImpl implements FrameworkLockMutex,
		GlobalLockMutex {

	private static Map<String, Lock> map = new ConcurrentHashMap<String, Lock>();

	private String path;

	public FrameworkLockMutexImpl(String path) {
		super();
		this.path = path;
		// The first check runs without the lock on the concurrent map; the second check inside
		// synchronized keeps two threads from creating different locks for one path.
		if (!map.containsKey(path)) {
			synchronized (map) {
				if (!map.containsKey(path)) {
					init();
				}
			}
		}
		
	}

	private void init() {
		Lock lock = new ReentrantLock();
		map.put(this.path, lock);
	}

	public boolean acquire(long time, TimeUnit unit) throws ServiceException{
		Lock lock = map.get(path);
		try {
			// False means the wait timed out; an interrupt becomes a ServiceException.
			return lock.tryLock(time, unit);
		} catch (InterruptedException e) {
			throw new ServiceException(1,"获取锁定失败",e);
		}
	}

	public void release() throws ServiceException {
		Lock lock = map.get(path);
		// The lock is reentrant, so a thread must release once per successful acquire.
		lock.unlock();
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

}
