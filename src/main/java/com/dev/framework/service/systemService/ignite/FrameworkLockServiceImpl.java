/*
 * Builds a new FrameworkLockMutexImpl on each call, so every caller gets its own mutex object over
 * that path's lock.
 */
package com.dev.framework.service.systemService.ignite;

import com.dev.framework.service.systemService.FrameworkLockMutex;
import com.dev.framework.service.systemService.FrameworkLockService;

public class FrameworkLockServiceImpl implements FrameworkLockService {
    
    public FrameworkLockMutex getFrameworkLockMutex(String path) {
        return new FrameworkLockMutexImpl(path);
    }
    
}
