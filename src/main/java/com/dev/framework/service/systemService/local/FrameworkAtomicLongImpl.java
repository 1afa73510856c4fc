/*
 * Keeps named long counters in one static concurrent map shared by all instances, so objects built
 * with the same key read and change one value. The constructor seeds a missing key with 0 and
 * leaves an existing count untouched; the other methods read or update that entry.
 */
package com.dev.framework.service.systemService.local;

import com.dev.framework.service.systemService.FrameworkAtomicLong;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FrameworkAtomicLongImpl implements FrameworkAtomicLong {

    private static Map<String, Long>atomicLongMap = new ConcurrentHashMap<String, Long>();

    private String key;

    public FrameworkAtomicLongImpl(String key) {
        if(!atomicLongMap.containsKey(key)){
            atomicLongMap.put(key,0L);
        }
        this.key = key;
    }

    @Override
    public long incrementAndGet() {
    	// merge on the ConcurrentHashMap adds atomically, so concurrent callers each get their own value.
        return atomicLongMap.merge(this.key, 1L, Long::sum);
    }

    @Override
    public long decrementAndGet() {
        return atomicLongMap.merge(this.key, -1L, Long::sum);
    }

    @Override
    public void set(long newValue) {
        atomicLongMap.put(this.key,newValue);
    }

    @Override
    public long get() {
    	return atomicLongMap.get(this.key);
    }
}
