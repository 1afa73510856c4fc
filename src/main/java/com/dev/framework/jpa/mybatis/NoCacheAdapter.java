package com.dev.framework.jpa.mybatis;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.ibatis.cache.Cache;

/**
 * MyBatis second-level cache that keeps nothing: every lookup misses, so each query reaches the
 * database. Used when mybatis.cache.provider is unset or unknown.
 */
public class NoCacheAdapter implements Cache {

	private final String id;

	private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

	public NoCacheAdapter(String id) {
		// A null id is accepted here, unlike the Ignite and Redis adapters.
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * Writes are dropped, so getObject always misses and getSize stays 0.
	 */
	@Override
	public void putObject(Object key, Object value) {
	}

	@Override
	public Object getObject(Object key) {
		return null;
	}

	@Override
	public Object removeObject(Object key) {
		return null;
	}

	@Override
	public void clear() {
	}

	@Override
	public int getSize() {
		return 0;
	}

	@Override
	public ReadWriteLock getReadWriteLock() {
		// A real lock is still returned, so callers never receive null.
		return readWriteLock;
	}
}
