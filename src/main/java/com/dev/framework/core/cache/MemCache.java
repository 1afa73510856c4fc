/*
 * Spring Cache on top of LocalCacheService, where several named caches share one store by
 * prefixing each key with the cache name and a colon. Values are written as JSON strings. Reads
 * decode any String they find and pass other stored objects through unchanged. Empty values (null,
 * "" or an empty collection) are skipped on write.
 */
package com.dev.framework.core.cache;

import com.dev.framework.core.local.LocalCacheService;

import org.springframework.cache.Cache;
import org.springframework.cache.support.SimpleValueWrapper;

/**
 * 基于内存的实现的缓存
 *
 */
public class MemCache  implements Cache {
	private String name;
	
	public MemCache(String name) {
		this.name=name;
	}
	
	@Override
	public void clear() {
	}
	
	@Override
	public void evict(Object key) {
		// For the name "dict" and the key "user", the stored key is "dict:user". Every method uses
		// the same prefix, so entries of differently named MemCaches never collide.
		String keyStr = name + ":" + CacheUtils.getKeyByObj(key);
		LocalCacheService.del(keyStr);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(Object key, Class<T> type) {
		Object object = null;
		String keyStr = name + ":" + CacheUtils.getKeyByObj(key);
		Object value = LocalCacheService.get(keyStr);

		// Non-string entries are returned as stored, without decoding, and are only type-checked.
		if(value instanceof String){
			object = CacheUtils.decodeToObject((String)value);
		}else{
			object = value;
		}		
		if (object != null && !type.isInstance(object)) {
			throw new IllegalStateException("Cached value is not of required type [" + type.getName() + "]: " + object);
		}
		return (T) object;
	}

	@Override
	public ValueWrapper get(Object key) {
		Object object = null;
		String keyStr = name + ":" + CacheUtils.getKeyByObj(key);
		Object value = LocalCacheService.get(keyStr);

		if(value instanceof String){
			object = CacheUtils.decodeToObject((String)value);
		}else{
			object = value;
		}
		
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
		String keyStr = name + ":" + CacheUtils.getKeyByObj(key);
		String valueStr = CacheUtils.encodeToString(value);
		
		LocalCacheService.put(keyStr, valueStr);
	}

	@Override
	public ValueWrapper putIfAbsent(Object key, Object value) {
		if(CacheUtils.isEmpty(value)){
			return null;
		}
		ValueWrapper present = get(key);
		if (present != null) {
			return present;
		}
		String keyStr = name + ":" + CacheUtils.getKeyByObj(key);
		String valueStr = CacheUtils.encodeToString(value);
		
		LocalCacheService.put(keyStr, valueStr);
				
		return null;
	}

}
