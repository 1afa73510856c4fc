package com.dev.framework.core.redis;

import java.util.Collection;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

/**
 * RedisService over several Redis servers, each key living on the shard its hash picks; the
 * operations live in AbstractJedisService. Whole-database calls (flushDB, dbSize, keys) visit
 * every shard.
 */
public class RedisShardedServiceImpl extends AbstractJedisService {

	private ShardedJedisPool shardedJedisPool;

	public ShardedJedisPool getShardedJedisPool() {
		return shardedJedisPool;
	}

	public void setShardedJedisPool(ShardedJedisPool shardedJedisPool) {
		this.shardedJedisPool = shardedJedisPool;
	}

	private ShardedJedis getResource() {
		return shardedJedisPool.getResource();
	}

	@Override
	protected <T> T call(Function<JedisCommands, T> op) {
		// The borrowed connection goes back to the pool when the try ends, even on an exception.
		try (ShardedJedis jedis = getResource()) {
			return op.apply(jedis);
		}
	}

	/**
	 * Runs on the key's shard connection switched to the database, and switches it back after.
	 */
	@Override
	protected <T> T call(String key, int database, Function<JedisCommands, T> op) {
		try (ShardedJedis sharded = getResource()) {
			// getShard picks the one server holding the key, so the database switch applies only
			// there.
			return inDatabase(sharded.getShard(key), database, op);
		}
	}

	@Override
	protected <T> T nodes(Function<Collection<Jedis>, T> op) {
		try (ShardedJedis jedis = getResource()) {
			// The shard connections belong to the ShardedJedis and are released with it, so op
			// must finish with them before returning.
			return op.apply(jedis.getAllShards());
		}
	}
}
