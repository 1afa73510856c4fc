/*
 * Implements the cache interface by forwarding each call to the static LocalCacheService method of
 * the same name; the class has no fields, so instances are interchangeable.
 */
package com.dev.framework.service.systemService.local;

import com.dev.framework.core.local.LocalCacheService;
import com.dev.framework.service.systemService.FrameworkCacheService;

import java.util.List;
import java.util.Map;

/**
 * 缓存服务本地实现，委托给LocalCacheService。
 */
public class FrameworkCacheServiceImpl implements FrameworkCacheService {
	
	public void put(String key, String value) {
		LocalCacheService.put(key, value);
	}

	public void put(String key, String value, int seconds) {
		LocalCacheService.put(key, value, seconds);
	}

	public String get(String key) {
		// The cast throws ClassCastException when the value cached under the key is not a String,
		// for example one stored through put(String, Object).
		return (String) LocalCacheService.get(key);
	}

	public void del(String key) {
		LocalCacheService.del(key);
	}

	public void delAll() {
		LocalCacheService.delAll();
	}

	public void delByPattern(String pattern) {
		LocalCacheService.delByPattern(pattern);
	}

	/**
	 * The object goes to LocalCacheService unconverted, whereas the Redis implementation turns
	 * non-string values into JSON.
	 */
	public void put(String key, Object value) {
		LocalCacheService.put(key, value);
	}

	public void put(String key, Object value, int seconds) {
		LocalCacheService.put(key, value, seconds);
	}

	public Object get(String key, Class<?> clazz) {
		return LocalCacheService.get(key);
	}

	/**
	 * Hash calls pass all arguments straight through, unchecked.
	 */
	public void hset(String key, String field, String value) {
		LocalCacheService.hset(key, field, value);
	}

	public String hget(String key, String field) {
		return LocalCacheService.hget(key, field);
	}

	public void hmset(String key, Map<String, String> hash) {
		LocalCacheService.hmset(key, hash);
	}

	public List<String> hmget(String key, String[] fields) {
		return LocalCacheService.hmget(key, fields);
	}

	public Map<String, String> hgetAll(String key) {
		return LocalCacheService.hgetAll(key);
	}	

}
