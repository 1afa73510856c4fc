package com.dev.framework.core.redis;

import com.dev.framework.core.cache.CacheUtils;
import com.dev.framework.core.util.ApplicationUtils;

import java.util.Set;

/**
 * Object-keyed cache access over the RedisService bean. Keys and values are encoded by CacheUtils
 * as the Ignite cache does: a String key is used as it is, other keys and all values go through
 * the JsonSerializer bean, which records the value's class so get returns an object of the type
 * that was put. put(key, value) uses the RedisService's default expire;
 * put(key, value, seconds) with seconds of zero or less stores without expiry.
 */
public class RedisUtils {

	private RedisUtils() {
	}

	/**
	 * Looked up on each call, so whichever RedisService bean is configured is used: single,
	 * sharded, cluster or memory.
	 */
	private static RedisService getRedisService() {
		return ApplicationUtils.getService(RedisService.class);
	}

	private static String toKey(Object key) {
		if (key == null) {
			// Rejected here so no implementation ever sees a null key.
			throw new IllegalArgumentException("cache key cannot be null");
		}
		return CacheUtils.getKeyByObj(key);
	}

	private static String encode(Object value) {
		return CacheUtils.encodeToString(value);
	}

	private static Object decode(String str) {
		return CacheUtils.decodeToObject(str);
	}

	public static Object get(Object key) {
		return decode(getRedisService().get(toKey(key)));
	}

	/**
	 * A null value removes the key.
	 */
	public static void put(Object key, Object value) {
		String k = toKey(key);
		// Stores reject null values, so a null value becomes a delete.
		if (value == null) {
			getRedisService().del(k);
			return;
		}
		getRedisService().set(k, encode(value));
	}

	public static void put(Object key, Object value, int seconds) {
		String k = toKey(key);
		if (value == null) {
			getRedisService().del(k);
			return;
		}
		// The lifetime is passed as given; the RedisService decides what zero or less means.
		getRedisService().setex(k, seconds, encode(value));
	}

	public static void del(Object key) {
		getRedisService().del(toKey(key));
	}

	/**
	 * Stores the value only when the key holds nothing; returns the value already there, or null
	 * when this call stored it. Atomic only within this JVM.
	 */
	public static synchronized Object putIfAbsent(Object key, Object value) {
		// Locking on the class orders only callers in this JVM; another process can write between
		// get and put.
		Object existing = get(key);
		if (existing == null) {
			put(key, value);
		}
		return existing;
	}

	/**
	 * Clears the whole default database, not only the keys written here.
	 */
	public static void flushDB() {
		getRedisService().flushDB();
	}

	public static Long dbSize() {
		return getRedisService().dbSize();
	}

	public static Set<String> keys(String pattern) {
		return getRedisService().keys(pattern);
	}
}
