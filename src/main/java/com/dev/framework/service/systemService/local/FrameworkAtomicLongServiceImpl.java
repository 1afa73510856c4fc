/*
 * Builds a new counter object on each call; counters made with equal keys still share one stored
 * value.
 */
package com.dev.framework.service.systemService.local;

import com.dev.framework.service.systemService.FrameworkAtomicLong;
import com.dev.framework.service.systemService.FrameworkAtomicLongService;

public class FrameworkAtomicLongServiceImpl implements FrameworkAtomicLongService {
    @Override
    public FrameworkAtomicLong getFrameworkAtomicLong(String key) {
        return new FrameworkAtomicLongImpl(key);
    }
}
