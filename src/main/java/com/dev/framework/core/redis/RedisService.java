/*
 * Declares the string-valued Redis operations: plain keys with optional expiry, key listing and
 * flushing, lists used as queues, and hashes. Several list and hash writes have overloads that
 * take an extra int database argument next to the key.
 */
package com.dev.framework.core.redis;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RedisService {

	public abstract void set(final String key, final String value);

	/**
	 * seconds is the time to live in whole seconds, as with the Redis SETEX command.
	 */
	public abstract void setex(String key, int seconds, String value);

	public abstract boolean exists(final String key);

	public abstract String get(final String key);

	public abstract void del(final String key);

	public abstract void flushDB();

	public abstract void flushDB(final String pattern);

	public abstract Long dbSize();

	public abstract Set<String> keys(final String pattern);

	public abstract Long rpush(final String key, final String... strings);

	public abstract Long rpush(final String key, final int database,
			final String... strings);

	public abstract Long lpush(final String key, final String... strings);

	public abstract Long lpush(final String key, final int database,
			final String... strings);

	public abstract String rpop(final String key);

	public abstract String lpop(final String key);

	public abstract Long llen(final String key);

	/**
	 * Following Redis LRANGE, both indices are inclusive and negative values count back from the
	 * tail, so 0 and -1 return the whole list.
	 */
	public abstract List<String> lrange(final String key, final long start,
			final long end);

	/**
	 * Removes up to count elements equal to value.
	 */
	public abstract Long lrem(String key, long count, final String value);

	/**
	 * Returns the Redis status reply as a String rather than a count.
	 */
	public abstract String ltrim(final String key, long start, long end);

	public abstract void hset(final String key, final String field,
			String value);

	public abstract void hset(final String key, final int database,
			final String field, String value);

	/**
	 * field and value are paired by index, so both arrays are expected to have the same length.
	 */
	public abstract void hset(final String key, final String[] field,
			String[] value);

	public abstract void hset(final String key, final int database,
			final String[] field, String[] value);

	public abstract String hget(final String key, final String field);

	public abstract Map<String, String> hgetAll(final String key);

	public abstract void hmset(final String key, final Map<String, String> values);

	public abstract List<String> hmget(String key, String[] fields);

	/**
	 * Returns a primitive long count of removed fields, unlike the boxed Long results of the list
	 * methods.
	 */
	long hdel(final String key, final String... fields);
}
