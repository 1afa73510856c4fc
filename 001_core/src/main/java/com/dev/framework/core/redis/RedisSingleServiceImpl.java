package com.dev.framework.core.redis;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * RedisService over one Redis server through a JedisPool. set(key, value) applies the default
 * expire when it is above zero; setex with seconds of zero or less stores without expiry.
 * Each call borrows a connection and returns it to the pool.
 */
public class RedisSingleServiceImpl implements RedisService {

	private static final int DEFAULT_DB = 0;

	private JedisPool jedisPool;

	/**
	 * Default lifetime in seconds for set(key, value); zero or less means no expiry.
	 */
	private int expire = 0;

	public JedisPool getJedisPool() {
		return jedisPool;
	}

	public void setJedisPool(JedisPool jedisPool) {
		this.jedisPool = jedisPool;
	}

	public int getExpire() {
		return expire;
	}

	public void setExpire(int expire) {
		this.expire = expire;
	}

	private Jedis getResource() {
		return jedisPool.getResource();
	}

	private static void write(Jedis jedis, String key, int seconds, String value) {
		if (seconds > 0) {
			jedis.setex(key, seconds, value);
		} else {
			jedis.set(key, value);
		}
	}

	/**
	 * Selects the database for one call and switches back to the default before the connection
	 * returns to the pool.
	 */
	private static void select(Jedis jedis, int database) {
		if (database != DEFAULT_DB) {
			jedis.select(database);
		}
	}

	private static void unselect(Jedis jedis, int database) {
		if (database != DEFAULT_DB) {
			jedis.select(DEFAULT_DB);
		}
	}

	/**
	 * Pairs fields with values by position; both arrays must be the same length.
	 */
	static Map<String, String> pair(String[] field, String[] value) {
		if (field.length != value.length) {
			throw new IllegalArgumentException("field and value arrays differ in length");
		}
		Map<String, String> hash = new LinkedHashMap<String, String>();
		for (int i = 0; i < field.length; i++) {
			hash.put(field[i], value[i]);
		}
		return hash;
	}

	@Override
	public void set(String key, String value) {
		try (Jedis jedis = getResource()) {
			write(jedis, key, expire, value);
		}
	}

	@Override
	public void setex(String key, int seconds, String value) {
		try (Jedis jedis = getResource()) {
			write(jedis, key, seconds, value);
		}
	}

	@Override
	public boolean exists(String key) {
		try (Jedis jedis = getResource()) {
			return Boolean.TRUE.equals(jedis.exists(key));
		}
	}

	@Override
	public String get(String key) {
		try (Jedis jedis = getResource()) {
			return jedis.get(key);
		}
	}

	@Override
	public void del(String key) {
		try (Jedis jedis = getResource()) {
			jedis.del(key);
		}
	}

	@Override
	public void flushDB() {
		try (Jedis jedis = getResource()) {
			jedis.flushDB();
		}
	}

	/**
	 * Deletes the keys matching the pattern (Redis glob syntax) from the default database.
	 */
	@Override
	public void flushDB(String pattern) {
		try (Jedis jedis = getResource()) {
			Set<String> keys = jedis.keys(pattern);
			if (keys != null && !keys.isEmpty()) {
				jedis.del(keys.toArray(new String[keys.size()]));
			}
		}
	}

	@Override
	public Long dbSize() {
		try (Jedis jedis = getResource()) {
			return jedis.dbSize();
		}
	}

	@Override
	public Set<String> keys(String pattern) {
		try (Jedis jedis = getResource()) {
			return jedis.keys(pattern);
		}
	}

	@Override
	public Long rpush(String key, String... strings) {
		return rpush(key, DEFAULT_DB, strings);
	}

	@Override
	public Long rpush(String key, int database, String... strings) {
		try (Jedis jedis = getResource()) {
			select(jedis, database);
			try {
				return jedis.rpush(key, strings);
			} finally {
				unselect(jedis, database);
			}
		}
	}

	@Override
	public Long lpush(String key, String... strings) {
		return lpush(key, DEFAULT_DB, strings);
	}

	@Override
	public Long lpush(String key, int database, String... strings) {
		try (Jedis jedis = getResource()) {
			select(jedis, database);
			try {
				return jedis.lpush(key, strings);
			} finally {
				unselect(jedis, database);
			}
		}
	}

	@Override
	public String rpop(String key) {
		try (Jedis jedis = getResource()) {
			return jedis.rpop(key);
		}
	}

	@Override
	public String lpop(String key) {
		try (Jedis jedis = getResource()) {
			return jedis.lpop(key);
		}
	}

	@Override
	public Long llen(String key) {
		try (Jedis jedis = getResource()) {
			return jedis.llen(key);
		}
	}

	@Override
	public List<String> lrange(String key, long start, long end) {
		try (Jedis jedis = getResource()) {
			return jedis.lrange(key, start, end);
		}
	}

	@Override
	public Long lrem(String key, long value, String strings) {
		try (Jedis jedis = getResource()) {
			return jedis.lrem(key, value, strings);
		}
	}

	@Override
	public String ltrim(String key, long start, long end) {
		try (Jedis jedis = getResource()) {
			return jedis.ltrim(key, start, end);
		}
	}

	@Override
	public void hset(String key, String field, String value) {
		hset(key, DEFAULT_DB, field, value);
	}

	@Override
	public void hset(String key, int database, String field, String value) {
		try (Jedis jedis = getResource()) {
			select(jedis, database);
			try {
				jedis.hset(key, field, value);
			} finally {
				unselect(jedis, database);
			}
		}
	}

	@Override
	public void hset(String key, String[] field, String[] value) {
		hset(key, DEFAULT_DB, field, value);
	}

	@Override
	public void hset(String key, int database, String[] field, String[] value) {
		Map<String, String> hash = pair(field, value);
		if (hash.isEmpty()) {
			return;
		}
		try (Jedis jedis = getResource()) {
			select(jedis, database);
			try {
				jedis.hmset(key, hash);
			} finally {
				unselect(jedis, database);
			}
		}
	}

	@Override
	public String hget(String key, String field) {
		try (Jedis jedis = getResource()) {
			return jedis.hget(key, field);
		}
	}

	@Override
	public Map<String, String> hgetAll(String key) {
		try (Jedis jedis = getResource()) {
			return jedis.hgetAll(key);
		}
	}

	@Override
	public void hmset(String key, Map<String, String> values) {
		if (values == null || values.isEmpty()) {
			return;
		}
		try (Jedis jedis = getResource()) {
			jedis.hmset(key, values);
		}
	}

	@Override
	public List<String> hmget(String key, String[] fields) {
		try (Jedis jedis = getResource()) {
			return jedis.hmget(key, fields);
		}
	}

	@Override
	public long hdel(String key, String... fields) {
		try (Jedis jedis = getResource()) {
			Long result = jedis.hdel(key, fields);
			return result == null ? 0 : result;
		}
	}
}
