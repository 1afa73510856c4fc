/*
 * Spring Cache that hands keys and values straight to RedisUtils under the name "global", so any
 * encoding is left to RedisUtils. Empty values (null, "" or an empty collection) are neither put
 * nor put-if-absent.
 */
package com.dev.framework.core.cache;

import com.dev.framework.core.redis.RedisUtils;

import org.springframework.cache.Cache;
import org.springframework.cache.support.SimpleValueWrapper;

/**
 * 基于redis缓存实现的缓存
 *
 */
public class RedisCache implements Cache {
	private String name = CacheNames.GLOBAL;
	
	@Override
	public Object getNativeCache() {
		return this.name;
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
	@Override
	public ValueWrapper get(Object key) {
		Object object = RedisUtils.get(key);		
		return (object != null ? new SimpleValueWrapper(object) : null);
	}
	
	@Override
	public void put(Object key, Object value) {
		if(CacheUtils.isEmpty(value)){
			return;
		}
		RedisUtils.put(key, value);
	}
	
	@Override
	public void evict(Object key) {
		RedisUtils.del(key);
	}
	
	@Override
	public void clear() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(Object key, Class<T> type) {
		Object object = RedisUtils.get(key);
		
		// A value of the wrong type raises IllegalStateException instead of being cast.
		if (object != null && !type.isInstance(object)) {
			throw new IllegalStateException("Cached value is not of required type [" + type.getName() + "]: " + object);
		}
		return (T)object;
	}

	@Override
	public ValueWrapper putIfAbsent(Object key, Object value) {
		if(CacheUtils.isEmpty(value)){
			return null;
		}
		// Whatever RedisUtils.putIfAbsent returns is wrapped when it is non-null; null comes back
		// as null.
		Object object = RedisUtils.putIfAbsent(key, value);
		return (object != null ? new SimpleValueWrapper(object) : null);
	}

}
