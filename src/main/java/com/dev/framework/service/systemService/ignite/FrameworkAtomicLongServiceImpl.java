/*
 * Looks up or creates the Ignite atomic long named by key and wraps it in a FrameworkAtomicLong.
 */
package com.dev.framework.service.systemService.ignite;

import com.dev.framework.core.ignite.IgniteContext;
import com.dev.framework.service.systemService.FrameworkAtomicLong;
import com.dev.framework.service.systemService.FrameworkAtomicLongService;

import org.apache.ignite.IgniteAtomicLong;

public class FrameworkAtomicLongServiceImpl implements FrameworkAtomicLongService {
    
    /**
     * 构建开发框架使用的AtomicLong
     * 
     * @param key
     * @return
     */
    public FrameworkAtomicLong getFrameworkAtomicLong(String key) {
        // With create set to true a missing counter starts at 0; an existing counter keeps its
        // current value.
        IgniteAtomicLong atomicLong = IgniteContext.getIgnite().atomicLong(key, 0, true);
        return new FrameworkAtomicLongImpl(atomicLong);
    }
    
}
