package com.dev.framework.core.redis;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

/**
 * RedisService over several Redis servers, each key living on the shard its hash picks.
 * set(key, value) applies the default expire when it is above zero; setex with seconds of zero
 * or less stores without expiry. Whole-database calls (flushDB, dbSize, keys) visit every shard.
 */
public class RedisShardeServiceImpl implements RedisService {

	private static final int DEFAULT_DB = 0;

	private ShardedJedisPool shardedJedisPool;

	/**
	 * Default lifetime in seconds for set(key, value); zero or less means no expiry.
	 */
	private int expire = 0;

	public ShardedJedisPool getShardedJedisPool() {
		return shardedJedisPool;
	}

	public void setShardedJedisPool(ShardedJedisPool shardedJedisPool) {
		this.shardedJedisPool = shardedJedisPool;
	}

	public int getExpire() {
		return expire;
	}

	public void setExpire(int expire) {
		this.expire = expire;
	}

	private ShardedJedis getResource() {
		return shardedJedisPool.getResource();
	}

	private static void write(ShardedJedis jedis, String key, int seconds, String value) {
		if (seconds > 0) {
			jedis.setex(key, seconds, value);
		} else {
			jedis.set(key, value);
		}
	}

	/**
	 * Returns the key's shard connection switched to the database; unselect switches it back.
	 */
	private static Jedis select(ShardedJedis sharded, String key, int database) {
		Jedis jedis = sharded.getShard(key);
		if (database != DEFAULT_DB) {
			jedis.select(database);
		}
		return jedis;
	}

	private static void unselect(Jedis jedis, int database) {
		if (database != DEFAULT_DB) {
			jedis.select(DEFAULT_DB);
		}
	}

	@Override
	public void set(String key, String value) {
		try (ShardedJedis jedis = getResource()) {
			write(jedis, key, expire, value);
		}
	}

	@Override
	public void setex(String key, int seconds, String value) {
		try (ShardedJedis jedis = getResource()) {
			write(jedis, key, seconds, value);
		}
	}

	@Override
	public boolean exists(String key) {
		try (ShardedJedis jedis = getResource()) {
			return Boolean.TRUE.equals(jedis.exists(key));
		}
	}

	@Override
	public String get(String key) {
		try (ShardedJedis jedis = getResource()) {
			return jedis.get(key);
		}
	}

	@Override
	public void del(String key) {
		try (ShardedJedis jedis = getResource()) {
			jedis.del(key);
		}
	}

	@Override
	public void flushDB() {
		try (ShardedJedis jedis = getResource()) {
			for (Jedis shard : jedis.getAllShards()) {
				shard.flushDB();
			}
		}
	}

	/**
	 * Deletes the keys matching the pattern (Redis glob syntax) on every shard.
	 */
	@Override
	public void flushDB(String pattern) {
		try (ShardedJedis jedis = getResource()) {
			for (Jedis shard : jedis.getAllShards()) {
				Set<String> keys = shard.keys(pattern);
				if (keys != null && !keys.isEmpty()) {
					shard.del(keys.toArray(new String[keys.size()]));
				}
			}
		}
	}

	@Override
	public Long dbSize() {
		long size = 0;
		try (ShardedJedis jedis = getResource()) {
			for (Jedis shard : jedis.getAllShards()) {
				Long n = shard.dbSize();
				size += n == null ? 0 : n;
			}
		}
		return size;
	}

	@Override
	public Set<String> keys(String pattern) {
		Set<String> result = new HashSet<String>();
		try (ShardedJedis jedis = getResource()) {
			for (Jedis shard : jedis.getAllShards()) {
				Set<String> keys = shard.keys(pattern);
				if (keys != null) {
					result.addAll(keys);
				}
			}
		}
		return result;
	}

	@Override
	public Long rpush(String key, String... strings) {
		try (ShardedJedis jedis = getResource()) {
			return jedis.rpush(key, strings);
		}
	}

	@Override
	public Long rpush(String key, int database, String... strings) {
		try (ShardedJedis sharded = getResource()) {
			Jedis jedis = select(sharded, key, database);
			try {
				return jedis.rpush(key, strings);
			} finally {
				unselect(jedis, database);
			}
		}
	}

	@Override
	public Long lpush(String key, String... strings) {
		try (ShardedJedis jedis = getResource()) {
			return jedis.lpush(key, strings);
		}
	}

	@Override
	public Long lpush(String key, int database, String... strings) {
		try (ShardedJedis sharded = getResource()) {
			Jedis jedis = select(sharded, key, database);
			try {
				return jedis.lpush(key, strings);
			} finally {
				unselect(jedis, database);
			}
		}
	}

	@Override
	public String rpop(String key) {
		try (ShardedJedis jedis = getResource()) {
			return jedis.rpop(key);
		}
	}

	@Override
	public String lpop(String key) {
		try (ShardedJedis jedis = getResource()) {
			return jedis.lpop(key);
		}
	}

	@Override
	public Long llen(String key) {
		try (ShardedJedis jedis = getResource()) {
			return jedis.llen(key);
		}
	}

	@Override
	public List<String> lrange(String key, long start, long end) {
		try (ShardedJedis jedis = getResource()) {
			return jedis.lrange(key, start, end);
		}
	}

	@Override
	public Long lrem(String key, long value, String strings) {
		try (ShardedJedis jedis = getResource()) {
			return jedis.lrem(key, value, strings);
		}
	}

	@Override
	public String ltrim(String key, long start, long end) {
		try (ShardedJedis jedis = getResource()) {
			return jedis.ltrim(key, start, end);
		}
	}

	@Override
	public void hset(String key, String field, String value) {
		try (ShardedJedis jedis = getResource()) {
			jedis.hset(key, field, value);
		}
	}

	@Override
	public void hset(String key, int database, String field, String value) {
		try (ShardedJedis sharded = getResource()) {
			Jedis jedis = select(sharded, key, database);
			try {
				jedis.hset(key, field, value);
			} finally {
				unselect(jedis, database);
			}
		}
	}

	@Override
	public void hset(String key, String[] field, String[] value) {
		Map<String, String> hash = RedisSingleServiceImpl.pair(field, value);
		if (hash.isEmpty()) {
			return;
		}
		try (ShardedJedis jedis = getResource()) {
			jedis.hmset(key, hash);
		}
	}

	@Override
	public void hset(String key, int database, String[] field, String[] value) {
		Map<String, String> hash = RedisSingleServiceImpl.pair(field, value);
		if (hash.isEmpty()) {
			return;
		}
		try (ShardedJedis sharded = getResource()) {
			Jedis jedis = select(sharded, key, database);
			try {
				jedis.hmset(key, hash);
			} finally {
				unselect(jedis, database);
			}
		}
	}

	@Override
	public String hget(String key, String field) {
		try (ShardedJedis jedis = getResource()) {
			return jedis.hget(key, field);
		}
	}

	@Override
	public Map<String, String> hgetAll(String key) {
		try (ShardedJedis jedis = getResource()) {
			return jedis.hgetAll(key);
		}
	}

	@Override
	public void hmset(String key, Map<String, String> values) {
		if (values == null || values.isEmpty()) {
			return;
		}
		try (ShardedJedis jedis = getResource()) {
			jedis.hmset(key, values);
		}
	}

	@Override
	public List<String> hmget(String key, String[] fields) {
		try (ShardedJedis jedis = getResource()) {
			return jedis.hmget(key, fields);
		}
	}

	@Override
	public long hdel(String key, String... fields) {
		try (ShardedJedis jedis = getResource()) {
			Long result = jedis.hdel(key, fields);
			return result == null ? 0 : result;
		}
	}
}
