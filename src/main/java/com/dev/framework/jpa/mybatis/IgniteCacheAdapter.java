package com.dev.framework.jpa.mybatis;

import com.dev.framework.core.cache.CacheUtils;
import com.dev.framework.core.ignite.IgniteContext;
import com.dev.framework.core.ignite.IgniteService;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.cache.Cache.Entry;

import org.apache.ibatis.cache.Cache;

/**
 * MyBatis second-level cache kept in Ignite's frameworkCache through IgniteService
 * (mybatis.cache.provider=ignite). Entries of one mapper namespace live under "mybatis:" + id +
 * ":" + the query key and expire after IgniteService's default; values are encoded by CacheUtils,
 * so a hit returns a copy.
 */
public class IgniteCacheAdapter implements Cache {

	private static final String PREFIX = "mybatis:";

	private final String id;

	private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

	public IgniteCacheAdapter(String id) {
		// A null id is rejected because it is part of every key prefix.
		if (id == null) {
			throw new IllegalArgumentException("Cache instances require an ID");
		}
		this.id = id;
	}

	private String getPrefix() {
		// The trailing colon keeps namespace "a" from matching namespace "ab": the prefix
		// "mybatis:a:" does not match "mybatis:ab:x".
		return PREFIX + id + ":";
	}

	private String getKey(Object key) {
		return getPrefix() + String.valueOf(key);
	}

	/**
	 * Keys of this namespace, gathered before any change to the cache.
	 */
	private Set<String> namespaceKeys() {
		String prefix = getPrefix();
		Set<String> keys = new HashSet<String>();
		// This walks the whole frameworkCache, so the cost of clear and getSize grows with all
		// entries, not just this namespace's.
		for (Entry<String, String> entry : IgniteContext.getFrameworkCache()) {
			if (entry.getKey().startsWith(prefix)) {
				keys.add(entry.getKey());
			}
		}
		return keys;
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * A null value (MyBatis records misses this way) removes the entry instead.
	 */
	@Override
	public void putObject(Object key, Object value) {
		if (value == null) {
			IgniteService.del(getKey(key));
			return;
		}
		IgniteService.put(getKey(key), CacheUtils.encodeToString(value));
	}

	@Override
	public Object getObject(Object key) {
		return CacheUtils.decodeToObject(IgniteService.get(getKey(key)));
	}

	@Override
	public Object removeObject(Object key) {
		String k = getKey(key);
		// The old value is read before the delete so it can be returned.
		Object old = CacheUtils.decodeToObject(IgniteService.get(k));
		IgniteService.del(k);
		return old;
	}

	@Override
	public void clear() {
		// Keys are gathered first and then removed in one removeAll, rather than removed while
		// iterating.
		Set<String> keys = namespaceKeys();
		if (!keys.isEmpty()) {
			IgniteContext.getFrameworkCache().removeAll(keys);
		}
	}

	@Override
	public int getSize() {
		return namespaceKeys().size();
	}

	@Override
	public ReadWriteLock getReadWriteLock() {
		// The lock lives only in this JVM instance and is not shared with other nodes.
		return readWriteLock;
	}
}
