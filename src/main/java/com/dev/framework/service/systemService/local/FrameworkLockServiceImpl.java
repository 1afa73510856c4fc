/*
 * Builds a new mutex on each call; mutexes with equal paths still share one lock through a static
 * map.
 */
package com.dev.framework.service.systemService.local;

import com.dev.framework.service.systemService.FrameworkLockMutex;
import com.dev.framework.service.systemService.FrameworkLockService;

/**
 * 框架内置的锁服务实现
*/
public class FrameworkLockServiceImpl implements FrameworkLockService {
	
	public FrameworkLockMutex getFrameworkLockMutex(String path) {
		return new FrameworkLockMutexImpl(path);
	}

}
