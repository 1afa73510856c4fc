package com.dev.framework.core.redis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;

/**
 * RedisService over a Redis Cluster. set(key, value) applies the default expire when it is above
 * zero; setex with seconds of zero or less stores without expiry. A cluster only has database 0,
 * so the overloads taking another database number throw UnsupportedOperationException.
 * Whole-database calls (flushDB, dbSize, keys) visit every master node.
 */
public class RedisClusterServiceImpl implements RedisService {

	private static final int DEFAULT_DB = 0;

	private JedisCluster jedisCluster;

	/**
	 * Default lifetime in seconds for set(key, value); zero or less means no expiry.
	 */
	private int expire = 0;

	public JedisCluster getJedisCluster() {
		return jedisCluster;
	}

	public void setJedisCluster(JedisCluster jedisCluster) {
		this.jedisCluster = jedisCluster;
	}

	public int getExpire() {
		return expire;
	}

	public void setExpire(int expire) {
		this.expire = expire;
	}

	private void write(String key, int seconds, String value) {
		if (seconds > 0) {
			jedisCluster.setex(key, seconds, value);
		} else {
			jedisCluster.set(key, value);
		}
	}

	private static void checkDatabase(int database) {
		if (database != DEFAULT_DB) {
			throw new UnsupportedOperationException("redis cluster only has database 0, not " + database);
		}
	}

	/**
	 * Connections to the master nodes; the caller closes them.
	 */
	private List<Jedis> masters() {
		List<Jedis> result = new ArrayList<Jedis>();
		for (JedisPool pool : jedisCluster.getClusterNodes().values()) {
			Jedis jedis = null;
			try {
				jedis = pool.getResource();
				String info = jedis.info("replication");
				if (info != null && info.contains("role:master")) {
					result.add(jedis);
					jedis = null;
				}
			} catch (RuntimeException e) {
				// An unreachable node is skipped; the cluster reports it elsewhere.
			} finally {
				if (jedis != null) {
					jedis.close();
				}
			}
		}
		return result;
	}

	private static void close(List<Jedis> list) {
		for (Jedis jedis : list) {
			jedis.close();
		}
	}

	@Override
	public void set(String key, String value) {
		write(key, expire, value);
	}

	@Override
	public void setex(String key, int seconds, String value) {
		write(key, seconds, value);
	}

	@Override
	public boolean exists(String key) {
		return Boolean.TRUE.equals(jedisCluster.exists(key));
	}

	@Override
	public String get(String key) {
		return jedisCluster.get(key);
	}

	@Override
	public void del(String key) {
		jedisCluster.del(key);
	}

	@Override
	public void flushDB() {
		List<Jedis> masters = masters();
		try {
			for (Jedis jedis : masters) {
				jedis.flushDB();
			}
		} finally {
			close(masters);
		}
	}

	/**
	 * Deletes the keys matching the pattern (Redis glob syntax) on every master, one key at a
	 * time since the keys may lie in different slots.
	 */
	@Override
	public void flushDB(String pattern) {
		for (String key : keys(pattern)) {
			jedisCluster.del(key);
		}
	}

	@Override
	public Long dbSize() {
		long size = 0;
		List<Jedis> masters = masters();
		try {
			for (Jedis jedis : masters) {
				Long n = jedis.dbSize();
				size += n == null ? 0 : n;
			}
		} finally {
			close(masters);
		}
		return size;
	}

	@Override
	public Set<String> keys(String pattern) {
		Set<String> result = new HashSet<String>();
		List<Jedis> masters = masters();
		try {
			for (Jedis jedis : masters) {
				Set<String> keys = jedis.keys(pattern);
				if (keys != null) {
					result.addAll(keys);
				}
			}
		} finally {
			close(masters);
		}
		return result;
	}

	@Override
	public Long rpush(String key, String... strings) {
		return jedisCluster.rpush(key, strings);
	}

	@Override
	public Long rpush(String key, int database, String... strings) {
		checkDatabase(database);
		return rpush(key, strings);
	}

	@Override
	public Long lpush(String key, String... strings) {
		return jedisCluster.lpush(key, strings);
	}

	@Override
	public Long lpush(String key, int database, String... strings) {
		checkDatabase(database);
		return lpush(key, strings);
	}

	@Override
	public String rpop(String key) {
		return jedisCluster.rpop(key);
	}

	@Override
	public String lpop(String key) {
		return jedisCluster.lpop(key);
	}

	@Override
	public Long llen(String key) {
		return jedisCluster.llen(key);
	}

	@Override
	public List<String> lrange(String key, long start, long end) {
		return jedisCluster.lrange(key, start, end);
	}

	@Override
	public Long lrem(String key, long value, String strings) {
		return jedisCluster.lrem(key, value, strings);
	}

	@Override
	public String ltrim(String key, long start, long end) {
		return jedisCluster.ltrim(key, start, end);
	}

	@Override
	public void hset(String key, String field, String value) {
		jedisCluster.hset(key, field, value);
	}

	@Override
	public void hset(String key, int database, String field, String value) {
		checkDatabase(database);
		hset(key, field, value);
	}

	@Override
	public void hset(String key, String[] field, String[] value) {
		Map<String, String> hash = RedisSingleServiceImpl.pair(field, value);
		if (!hash.isEmpty()) {
			jedisCluster.hmset(key, hash);
		}
	}

	@Override
	public void hset(String key, int database, String[] field, String[] value) {
		checkDatabase(database);
		hset(key, field, value);
	}

	@Override
	public String hget(String key, String field) {
		return jedisCluster.hget(key, field);
	}

	@Override
	public Map<String, String> hgetAll(String key) {
		return jedisCluster.hgetAll(key);
	}

	@Override
	public void hmset(String key, Map<String, String> values) {
		if (values == null || values.isEmpty()) {
			return;
		}
		jedisCluster.hmset(key, values);
	}

	@Override
	public List<String> hmget(String key, String[] fields) {
		return jedisCluster.hmget(key, fields);
	}

	@Override
	public long hdel(String key, String... fields) {
		Long result = jedisCluster.hdel(key, fields);
		return result == null ? 0 : result;
	}
}
