package com.dev.framework.service.systemService;

import com.dev.framework.core.exception.ServiceException;

import java.util.concurrent.TimeUnit;

/**
 * 分布式全局锁
 *
 *
 */
public interface FrameworkLockMutex {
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
