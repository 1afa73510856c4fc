package com.dev.framework.jpa.mybatis;

import com.dev.framework.core.redis.RedisUtils;

import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.ibatis.cache.Cache;

/**
 * MyBatis second-level cache kept in Redis through RedisUtils (mybatis.cache.provider=redis).
 * Entries of one mapper namespace live under "mybatis:" + id + ":" + the query key and expire
 * after the RedisService default expire; values are serialized by RedisUtils, so a hit returns
 * a copy.
 */
public class RedisCacheAdapter implements Cache {

	private static final String PREFIX = "mybatis:";

	private final String id;

	private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

	public RedisCacheAdapter(String id) {
		if (id == null) {
			throw new IllegalArgumentException("Cache instances require an ID");
		}
		this.id = id;
	}

	private String getKey(Object key) {
		// The key keeps the id unescaped. Only the pattern treats *, ?, [ and ] specially.
		return PREFIX + id + ":" + String.valueOf(key);
	}

	/**
	 * Pattern for every key of this namespace, with the glob characters of the id escaped.
	 */
	private String getPattern() {
		StringBuilder sb = new StringBuilder(PREFIX);
		for (char c : id.toCharArray()) {
			// Escaping stops an id like "a*" from matching other namespaces; it becomes the
			// pattern "mybatis:a\*:*".
			if (c == '*' || c == '?' || c == '[' || c == ']' || c == '\\') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.append(":*").toString();
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * A null value (MyBatis records misses this way) removes the entry instead, as RedisUtils.put does.
	 */
	@Override
	public void putObject(Object key, Object value) {
		RedisUtils.put(getKey(key), value);
	}

	@Override
	public Object getObject(Object key) {
		return RedisUtils.get(getKey(key));
	}

	@Override
	public Object removeObject(Object key) {
		String k = getKey(key);
		// The old value is read before the delete so it can be returned.
		Object old = RedisUtils.get(k);
		RedisUtils.del(k);
		return old;
	}

	@Override
	public void clear() {
		// Keys are listed by pattern and then deleted one by one. A null result from
		// RedisUtils.keys means there is nothing to clear.
		Set<String> keys = RedisUtils.keys(getPattern());
		if (keys != null) {
			for (String k : keys) {
				RedisUtils.del(k);
			}
		}
	}

	@Override
	public int getSize() {
		Set<String> keys = RedisUtils.keys(getPattern());
		// A null key set counts as an empty namespace.
		return keys == null ? 0 : keys.size();
	}

	@Override
	public ReadWriteLock getReadWriteLock() {
		return readWriteLock;
	}
}
