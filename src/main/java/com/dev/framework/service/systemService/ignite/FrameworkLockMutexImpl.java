/*
 * Wraps the Ignite lock cache's lock for a path, mapping acquire and release onto tryLock and
 * unlock and rethrowing any failure as a ServiceException with code 1.
 */
package com.dev.framework.service.systemService.ignite;

import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.core.ignite.IgniteContext;
import com.dev.framework.service.systemService.FrameworkLockMutex;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

public class FrameworkLockMutexImpl implements FrameworkLockMutex {
    
    private Lock lock = null;
    
    private String path = null;
    
    public FrameworkLockMutexImpl(String path){
        this.path = path;
        // The lock is taken once per instance; mutexes built for the same path ask the lock cache
        // for the same key.
        lock = IgniteContext.getLockCache().lock(this.path);
    }
    
    /**
     * 根据path获取锁
     * 
     * @param time
     *            等待时间
     * @param unit
     *            TimeUnit的时间单位
     * @return 是否获取到锁
     * @throws ServiceException
     *             获取出错将会抛出异常
     */
    public boolean acquire(long time, TimeUnit unit) throws ServiceException {
        try {
            // Returns false if the lock is not obtained within time; an interrupt while waiting
            // also surfaces as a ServiceException.
            return lock.tryLock(time, unit);
        } catch (Exception e) {
            throw new ServiceException(1, e.getMessage(), e);
        }
    }
    
    /**
     * 释放锁
     * 
     * @throws ServiceException
     *             释放失败抛出异常
     */
    public void release() throws ServiceException {
        try {
            lock.unlock();
        } catch (Exception e) {
            throw new ServiceException(1, e.getMessage(), e);
        }
    }
    
}
