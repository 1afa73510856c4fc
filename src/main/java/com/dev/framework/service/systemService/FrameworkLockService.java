package com.dev.framework.service.systemService;

/**
 * 分布式全局锁服务
 *
 *
 */
public interface FrameworkLockService {
	/**
	 * 获取一个分布式全局锁
	 * 
	 * @param path
	 * @return
	 */
	public FrameworkLockMutex getFrameworkLockMutex(String path);
}
