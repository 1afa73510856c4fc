/*
 * Spring Cache backed by IgniteService under the fixed name "global". Keys become strings through
 * CacheUtils.getKeyByObj, which keeps strings as they are and JSON-encodes other objects. Values
 * are stored as JSON strings and decoded on read. Values that CacheUtils.isEmpty judges empty
 * (null, "" or an empty collection) are never written.
 */
package com.dev.framework.core.cache;

import com.dev.framework.core.ignite.IgniteService;

import org.springframework.cache.Cache;
import org.springframework.cache.support.SimpleValueWrapper;

/**
 * 基于Ignite缓存实现
 *
 */
public class IgniteCache implements Cache {
	private String name = CacheNames.GLOBAL;
	
	@Override
	public void clear() {
	}
	
	@Override
	public void evict(Object key) {
		String keyStr = CacheUtils.getKeyByObj(key);
		IgniteService.del(keyStr);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(Object key, Class<T> type) {
		T object = null;
		String keyStr = CacheUtils.getKeyByObj(key);
		String valueStr = IgniteService.get(keyStr);
		// A missing key yields null, which decodes to null instead of failing.
		object = (T)CacheUtils.decodeToObject(valueStr);
		
		// A stored value of another type raises IllegalStateException here rather than a
		// ClassCastException at the caller.
		if (object != null && !type.isInstance(object)) {
			throw new IllegalStateException("Cached value is not of required type [" + type.getName() + "]: " + object);
		}
		return object;
	}

	@Override
	public ValueWrapper get(Object key) {
		Object object = null;
		String keyStr = CacheUtils.getKeyByObj(key);
		String valueStr = IgniteService.get(keyStr);
		object = CacheUtils.decodeToObject(valueStr);
		
		return (object != null ? new SimpleValueWrapper(object) : null);
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
	@Override
	public Object getNativeCache() {
		return this.name;
	}
	
	@Override
	public void put(Object key, Object value) {
		if(CacheUtils.isEmpty(value)){
			return;
		}
		String keyStr = CacheUtils.getKeyByObj(key);
		String valueStr = CacheUtils.encodeToString(value);
		IgniteService.put(keyStr, valueStr);
	}

	@Override
	public ValueWrapper putIfAbsent(Object key, Object value) {
		if(CacheUtils.isEmpty(value)){
			return null;
		}
		// An existing entry wins: it is returned wrapped and the new value is dropped. Otherwise
		// the value is stored and null is returned.
		ValueWrapper present = get(key);
		if (present != null) {
			return present;
		}
		String keyStr = CacheUtils.getKeyByObj(key);
		String valueStr = CacheUtils.encodeToString(value);
		IgniteService.put(keyStr, valueStr);
				
		return null;
	}

}
