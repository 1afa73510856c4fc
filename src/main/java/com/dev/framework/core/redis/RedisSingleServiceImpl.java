package com.dev.framework.core.redis;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.JedisPool;

/**
 * RedisService over one Redis server through a JedisPool; the operations live in
 * AbstractJedisService. Each call borrows a connection and returns it to the pool.
 */
public class RedisSingleServiceImpl extends AbstractJedisService {

	private JedisPool jedisPool;

	public JedisPool getJedisPool() {
		return jedisPool;
	}

	public void setJedisPool(JedisPool jedisPool) {
		this.jedisPool = jedisPool;
	}

	private Jedis getResource() {
		return jedisPool.getResource();
	}

	@Override
	protected <T> T call(Function<JedisCommands, T> op) {
		try (Jedis jedis = getResource()) {
			// try-with-resources returns the connection to the pool even if op throws.
			return op.apply(jedis);
		}
	}

	/**
	 * Selects the database for one call and switches back to the default before the connection
	 * returns to the pool.
	 */
	@Override
	protected <T> T call(String key, int database, Function<JedisCommands, T> op) {
		try (Jedis jedis = getResource()) {
			// Without switching back, the next borrower of this pooled connection would run on the
			// other database.
			return inDatabase(jedis, database, op);
		}
	}

	/**
	 * The one server, on its default database.
	 */
	@Override
	protected <T> T nodes(Function<Collection<Jedis>, T> op) {
		try (Jedis jedis = getResource()) {
			// The list is valid only inside op; the connection returns to the pool when the try
			// ends.
			return op.apply(Collections.singletonList(jedis));
		}
	}
}
