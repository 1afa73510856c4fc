/*
 * Implements the deprecated global cache on Redis. The Object-keyed methods go through the static
 * RedisUtils helpers. The String-keyed methods and both bulk deletes go through the injected
 * RedisService bean.
 */
package com.dev.framework.service.systemService;

import com.dev.framework.core.redis.RedisService;
import com.dev.framework.core.redis.RedisUtils;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * 全局缓存服务
 *
 *
 */
@Deprecated
@Named
@Singleton
public class GlobalCacheServiceImpl implements GlobalCacheService {

	@Inject
	private RedisService redisService;

	public void put(Object key, Object value) {
		RedisUtils.put(key, value);
	}

	public void put(Object key, Object value, int duration) {
		RedisUtils.put(key, value, duration);
	}

	public Object get(Object key) {
		return RedisUtils.get(key);
	}

	public void del(Object key) {
		RedisUtils.del(key);
	}

	@Override
	public void putString(String key, String value) {
		redisService.set(key, value);
	}

	@Override
	public void putString(String key, String value, int expireTime) {
		// The expiry is in seconds and is passed between the key and the value.
		redisService.setex(key, expireTime, value);
	}

	public String getString(String key) {
		return redisService.get(key);
	}

	public void delString(String key) {
		redisService.del(key);
	}

	public void delAll() {
		// The bulk delete maps to the no-argument flushDB on the injected service.
		redisService.flushDB();
	}

	public void delByPattern(String key) {
		// The pattern is passed on as the argument of flushDB.
		redisService.flushDB(key);
	}
}
