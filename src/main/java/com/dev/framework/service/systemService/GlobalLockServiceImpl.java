/*
 * Hands out named global locks. The name is first given a leading slash. A lock class named by
 * string is built by reflection when the ZooKeeper switch is on, and an in-process lock otherwise.
 */
package com.dev.framework.service.systemService;

import com.dev.framework.core.util.ReflectingUtils;
import com.dev.framework.core.util.SystemSwitch;
import com.dev.framework.service.systemService.local.FrameworkLockMutexImpl;

import javax.inject.Named;

/**
 * 全局锁服务,如果没有开启Zookeeper服务，此处返回的为当前进程内的锁
 *
 *
 */
@Deprecated
@Named("globalLockService")
public class GlobalLockServiceImpl implements GlobalLockService {

	@Override
	public GlobalLockMutex getGlobalLockMutex(String lockName) {
		GlobalLockMutex result = null;
		String path = lockName;
		// "orders" becomes "/orders", while "/orders" is kept as it is. A null name throws
		// NullPointerException here.
		if (!lockName.startsWith("/")) {
			path = "/" + lockName;
		}

		if (SystemSwitch.zookeeperIsEnabled()) {
			// The path is passed as the one constructor argument.
			result = ReflectingUtils.getObjectByCls("com.dev.framework.service.systemService.zookeeper.FrameworkLockMutexImpl", new Object[] { path });
		} else {
			result = new FrameworkLockMutexImpl(path);
		}

		return result;
	}

}
