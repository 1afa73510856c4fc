package com.dev.framework.core.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide memo of values computed once (reflection results and the like).
 */
public class StaticCache {

	private static final StaticCache instance = new StaticCache();

	private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

	/**
	 * Returns the one process-wide instance, created when the class loads, so every caller shares
	 * a single map.
	 */
	public static StaticCache getInstance() {
		return instance;
	}

	public Object get(String key) {
		return cache.get(key);
	}

	/**
	 * Null values are skipped because ConcurrentHashMap rejects them, so get returns null both for
	 * a missing key and for a null put.
	 */
	public void put(String key, Object value) {
		if (value != null) {
			cache.put(key, value);
		}
	}
}
