package com.dev.framework.core.redis;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCommands;

/**
 * RedisService operations shared by the Jedis-backed implementations, written against
 * JedisCommands (which Jedis, ShardedJedis and JedisCluster all implement). set(key, value)
 * applies the default expire when it is above zero; setex with seconds of zero or less stores
 * without expiry. Subclasses supply the connection (call), the connection acting on a numbered
 * database (call with a database), and the nodes that whole-database calls visit (nodes).
 */
public abstract class AbstractJedisService implements RedisService {

	/**
	 * Redis database 0, where every connection is expected to sit while idle.
	 */
	protected static final int DEFAULT_DB = 0;

	/**
	 * Default lifetime in seconds for set(key, value); zero or less means no expiry.
	 */
	private int expire = 0;

	public int getExpire() {
		return expire;
	}

	public void setExpire(int expire) {
		this.expire = expire;
	}

	/**
	 * Runs the operation on a connection and releases the connection afterwards.
	 */
	protected abstract <T> T call(Function<JedisCommands, T> op);

	/**
	 * Runs the operation for the key on a connection acting on the given database; the
	 * connection is back on the default database when it is released.
	 */
	protected abstract <T> T call(String key, int database, Function<JedisCommands, T> op);

	/**
	 * Runs the operation over the connections to every server holding data, releasing them
	 * afterwards.
	 */
	protected abstract <T> T nodes(Function<Collection<Jedis>, T> op);

	/**
	 * Called first by every overload taking a database number; throws when the backend cannot
	 * use that database. Accepts any database unless overridden.
	 */
	protected void checkDatabase(int database) {
	}

	/**
	 * Runs the operation on the connection switched to the database, switching it back to the
	 * default afterwards; the default database needs no switch.
	 */
	protected static <T> T inDatabase(Jedis jedis, int database, Function<JedisCommands, T> op) {
		// select switches the whole connection, so it must not be used by others while op runs.
		if (database != DEFAULT_DB) {
			jedis.select(database);
		}
		try {
			return op.apply(jedis);
		} finally {
			// Switching back in finally returns the connection on database 0 even when op throws.
			if (database != DEFAULT_DB) {
				jedis.select(DEFAULT_DB);
			}
		}
	}

	private static String write(JedisCommands jedis, String key, int seconds, String value) {
		if (seconds > 0) {
			// Redis rejects a setex time of zero or less, hence the check above.
			return jedis.setex(key, seconds, value);
		}
		// A plain SET also drops any lifetime the key had before.
		return jedis.set(key, value);
	}

	/**
	 * Pairs fields with values by position; both arrays must be the same length.
	 */
	static Map<String, String> pair(String[] field, String[] value) {
		// For example, two fields and three values throw before any connection is used.
		if (field.length != value.length) {
			throw new IllegalArgumentException("field and value arrays differ in length");
		}
		// LinkedHashMap keeps array order; a repeated field keeps its last value.
		Map<String, String> hash = new LinkedHashMap<String, String>();
		for (int i = 0; i < field.length; i++) {
			hash.put(field[i], value[i]);
		}
		return hash;
	}

	@Override
	public void set(String key, String value) {
		// expire is read at call time, so setExpire affects later calls.
		call(jedis -> write(jedis, key, expire, value));
	}

	@Override
	public void setex(String key, int seconds, String value) {
		call(jedis -> write(jedis, key, seconds, value));
	}

	@Override
	public boolean exists(String key) {
		// A null reply counts as false.
		return call(jedis -> Boolean.TRUE.equals(jedis.exists(key)));
	}

	@Override
	public String get(String key) {
		return call(jedis -> jedis.get(key));
	}

	@Override
	public void del(String key) {
		call(jedis -> jedis.del(key));
	}

	@Override
	public void flushDB() {
		nodes(all -> {
			for (Jedis jedis : all) {
				// Clears only the database each connection currently has selected.
				jedis.flushDB();
			}
			return null;
		});
	}

	/**
	 * Deletes the keys matching the pattern (Redis glob syntax) on every node.
	 */
	@Override
	public void flushDB(String pattern) {
		nodes(all -> {
			for (Jedis jedis : all) {
				// KEYS scans the node's whole keyspace and blocks that server while it runs.
				Set<String> keys = jedis.keys(pattern);
				if (keys != null && !keys.isEmpty()) {
					jedis.del(keys.toArray(new String[keys.size()]));
				}
			}
			return null;
		});
	}

	@Override
	public Long dbSize() {
		return nodes(all -> {
			long size = 0;
			for (Jedis jedis : all) {
				Long n = jedis.dbSize();
				// A null reply counts as zero.
				size += n == null ? 0 : n;
			}
			return size;
		});
	}

	@Override
	public Set<String> keys(String pattern) {
		return nodes(all -> {
			// A set, so a key reported by more than one node appears once.
			Set<String> result = new HashSet<String>();
			for (Jedis jedis : all) {
				Set<String> keys = jedis.keys(pattern);
				if (keys != null) {
					result.addAll(keys);
				}
			}
			return result;
		});
	}

	@Override
	public Long rpush(String key, String... strings) {
		return call(jedis -> jedis.rpush(key, strings));
	}

	@Override
	public Long rpush(String key, int database, String... strings) {
		// Checked before any connection is taken.
		checkDatabase(database);
		return call(key, database, jedis -> jedis.rpush(key, strings));
	}

	@Override
	public Long lpush(String key, String... strings) {
		return call(jedis -> jedis.lpush(key, strings));
	}

	@Override
	public Long lpush(String key, int database, String... strings) {
		checkDatabase(database);
		return call(key, database, jedis -> jedis.lpush(key, strings));
	}

	@Override
	public String rpop(String key) {
		return call(jedis -> jedis.rpop(key));
	}

	@Override
	public String lpop(String key) {
		return call(jedis -> jedis.lpop(key));
	}

	@Override
	public Long llen(String key) {
		return call(jedis -> jedis.llen(key));
	}

	@Override
	public List<String> lrange(String key, long start, long end) {
		// Both ends are inclusive and may be negative; for example, 0 and -1 return the whole
		// list.
		return call(jedis -> jedis.lrange(key, start, end));
	}

	@Override
	public Long lrem(String key, long count, String value) {
		// A positive count removes from the head, a negative one from the tail, and zero removes
		// every match.
		return call(jedis -> jedis.lrem(key, count, value));
	}

	@Override
	public String ltrim(String key, long start, long end) {
		// Keeps the inclusive range given; negative indexes count from the end.
		return call(jedis -> jedis.ltrim(key, start, end));
	}

	@Override
	public void hset(String key, String field, String value) {
		call(jedis -> jedis.hset(key, field, value));
	}

	@Override
	public void hset(String key, int database, String field, String value) {
		checkDatabase(database);
		call(key, database, jedis -> jedis.hset(key, field, value));
	}

	@Override
	public void hset(String key, String[] field, String[] value) {
		Map<String, String> hash = pair(field, value);
		// Redis rejects HMSET with no fields, so empty arrays make no call.
		if (!hash.isEmpty()) {
			call(jedis -> jedis.hmset(key, hash));
		}
	}

	@Override
	public void hset(String key, int database, String[] field, String[] value) {
		checkDatabase(database);
		Map<String, String> hash = pair(field, value);
		if (!hash.isEmpty()) {
			call(key, database, jedis -> jedis.hmset(key, hash));
		}
	}

	@Override
	public String hget(String key, String field) {
		return call(jedis -> jedis.hget(key, field));
	}

	@Override
	public Map<String, String> hgetAll(String key) {
		return call(jedis -> jedis.hgetAll(key));
	}

	@Override
	public void hmset(String key, Map<String, String> values) {
		// Skipped for the same reason, and null is treated as empty.
		if (values == null || values.isEmpty()) {
			return;
		}
		call(jedis -> jedis.hmset(key, values));
	}

	@Override
	public List<String> hmget(String key, String[] fields) {
		return call(jedis -> jedis.hmget(key, fields));
	}

	@Override
	public long hdel(String key, String... fields) {
		Long result = call(jedis -> jedis.hdel(key, fields));
		// A null reply counts as zero fields removed.
		return result == null ? 0 : result;
	}
}
