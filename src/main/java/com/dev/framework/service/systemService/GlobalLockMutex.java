package com.dev.framework.service.systemService;

import com.dev.framework.core.exception.ServiceException;

import java.util.concurrent.TimeUnit;

/**
 * 全局锁
 *
 *
 */
public interface GlobalLockMutex {
	/**
	 * 获取锁
	 * 
	 * @param timeout
	 * @param unit
	 * @return
	 * @throws ServiceException
	 */
	public boolean acquire(long timeout, TimeUnit unit) throws ServiceException;

	/**
	 * 释放锁
	 * 
	 * @throws ServiceException
	 */
	public void release() throws ServiceException;
}
