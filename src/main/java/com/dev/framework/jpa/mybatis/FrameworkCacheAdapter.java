/*
 * Acts as the MyBatis cache for one id by delegating every Cache call to a backend. The backend is
 * chosen once, in the constructor, from the mybatis.cache.provider setting: an Ignite or Redis
 * adapter created by reflection, or a NoCacheAdapter otherwise. A later change to the setting
 * affects only caches built afterwards.
 */
package com.dev.framework.jpa.mybatis;

import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.enums.ProviderEnum;
import com.dev.framework.core.util.ReflectingUtils;

import java.util.concurrent.locks.ReadWriteLock;

import org.apache.ibatis.cache.Cache;

public class FrameworkCacheAdapter implements Cache {
	
	public FrameworkCacheAdapter(String id){
		// An empty or unrecognised value falls through to NoCacheAdapter; matching against the
		// enum names is exact and case-sensitive.
		String provider=SystemConfigProperties.getProperty("mybatis.cache.provider","");
		if(ProviderEnum.ignite.name().equals(provider)){
			cache=ReflectingUtils.getObjectByCls("com.dev.framework.jpa.mybatis.IgniteCacheAdapter", new Object[]{id});
		}else if(ProviderEnum.redis.name().equals(provider)){
			cache=ReflectingUtils.getObjectByCls("com.dev.framework.jpa.mybatis.RedisCacheAdapter", new Object[]{id});
		}else{
			cache=new NoCacheAdapter(id);
		}
	}
	
	private Cache cache;
	@Override
	public void clear() {
		cache.clear();
	}

	@Override
	public String getId() {
		return cache.getId();
	}

	@Override
	public Object getObject(Object key) {
		return cache.getObject(key);
	}

	@Override
	public ReadWriteLock getReadWriteLock() {
		return cache.getReadWriteLock();
	}

	@Override
	public int getSize() {
		return cache.getSize();
	}

	@Override
	public void putObject(Object key, Object value) {
		cache.putObject(key, value);
	}

	@Override
	public Object removeObject(Object key) {
		return cache.removeObject(key);
	}

}
