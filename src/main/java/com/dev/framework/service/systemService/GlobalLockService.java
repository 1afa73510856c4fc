package com.dev.framework.service.systemService;

/**
 * 全局锁服务,如果没有开启Zookeeper服务，此处返回的为当前进程内的锁
 *
 *
 */
@Deprecated
public interface GlobalLockService {
	/**
	 * 获取一个全局锁
	 * 
	 * @param lockName
	 *            锁名称
	 * @return
	 */
	GlobalLockMutex getGlobalLockMutex(String lockName);
}
