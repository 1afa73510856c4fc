/*
 * Turns a path into a lock handle, adding a leading "/" when it is missing, so "jobs/a" and
 * "/jobs/a" lock the same node.
 */
package com.dev.framework.service.systemService.zookeeper;

import com.dev.framework.service.systemService.FrameworkLockMutex;
import com.dev.framework.service.systemService.FrameworkLockService;

public class FrameworkLockServiceImpl implements FrameworkLockService {

	public FrameworkLockMutex getFrameworkLockMutex(String path) {

		String realPath = path;
		if (!path.startsWith("/")) {
			realPath = "/" + path;
		}

		return new FrameworkLockMutexImpl(realPath);
	}
}
