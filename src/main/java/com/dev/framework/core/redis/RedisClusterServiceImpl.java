package com.dev.framework.core.redis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.JedisPool;

/**
 * RedisService over a Redis Cluster; the operations live in AbstractJedisService. A cluster only
 * has database 0, so the overloads taking another database number throw
 * UnsupportedOperationException. Whole-database calls (flushDB, dbSize, keys) visit every master
 * node.
 */
public class RedisClusterServiceImpl extends AbstractJedisService {

	/**
	 * One JedisCluster serves every call; it holds the pools for all nodes.
	 */
	private JedisCluster jedisCluster;

	public JedisCluster getJedisCluster() {
		return jedisCluster;
	}

	public void setJedisCluster(JedisCluster jedisCluster) {
		this.jedisCluster = jedisCluster;
	}

	/**
	 * Runs on the shared JedisCluster, which routes each key to its node; nothing to release.
	 */
	@Override
	protected <T> T call(Function<JedisCommands, T> op) {
		// The key inside op picks the node, so no connection is borrowed or returned here.
		return op.apply(jedisCluster);
	}

	/**
	 * checkDatabase has already let only database 0 through.
	 */
	@Override
	protected <T> T call(String key, int database, Function<JedisCommands, T> op) {
		// The key and database go unused: the cluster routes by key, and checkDatabase lets only
		// database 0 through.
		return call(op);
	}

	@Override
	protected void checkDatabase(int database) {
		// Any other database number fails here, before a command is sent.
		if (database != DEFAULT_DB) {
			throw new UnsupportedOperationException("redis cluster only has database 0, not " + database);
		}
	}

	/**
	 * Connections to the master nodes, closed after the operation.
	 */
	@Override
	protected <T> T nodes(Function<Collection<Jedis>, T> op) {
		List<Jedis> masters = masters();
		try {
			// The connections are closed in finally even when op throws, so op must not keep them.
			return op.apply(masters);
		} finally {
			for (Jedis jedis : masters) {
				jedis.close();
			}
		}
	}

	/**
	 * Connections to the master nodes; the caller closes them.
	 */
	private List<Jedis> masters() {
		List<Jedis> result = new ArrayList<Jedis>();
		// The cluster's node pools include replicas as well as masters; only masters are kept.
		for (JedisPool pool : jedisCluster.getClusterNodes().values()) {
			Jedis jedis = null;
			try {
				jedis = pool.getResource();
				String info = jedis.info("replication");
				// Replicas hold copies of master keys, so visiting them would count keys twice in
				// dbSize and keys.
				if (info != null && info.contains("role:master")) {
					result.add(jedis);
					// Ownership passes to the result list; clearing the variable stops finally
					// from closing this connection.
					jedis = null;
				}
			} catch (RuntimeException e) {
				// An unreachable node is skipped; the cluster reports it elsewhere.
			} finally {
				if (jedis != null) {
					// Connections to replicas and to failed nodes are closed at once.
					jedis.close();
				}
			}
		}
		return result;
	}

	/**
	 * Deletes the keys matching the pattern (Redis glob syntax) on every master, one key at a
	 * time since the keys may lie in different slots.
	 */
	@Override
	public void flushDB(String pattern) {
		// Deletes go through the cluster so each key reaches the node that owns its slot.
		for (String key : keys(pattern)) {
			jedisCluster.del(key);
		}
	}
}
