/*
 * Builds a RedisService through CacheConfigure for each of three server layouts and checks which
 * implementation class it gets. It then runs one test of string keys, expiry, lists and hashes
 * against the live servers. Each layout's constructor sets three system properties before building
 * the service, and every key carries a random prefix that flushDB clears at the end.
 */
package com.dev.framework.core.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dev.framework.core.configure.CacheConfigure;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The RedisService that CacheConfigure builds for cacheManager.globalType=redis, on the servers of
 * .ci/servers: one redis-server (single), two (sharded), a three-master cluster.
 */
@RunWith(Parameterized.class)
public class RedisServiceJobTest {

	/**
	 * "{0}" names each run by its mode.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> modes() {
		// Each row gives the mode, the connection string, the isCluster flag and the expected
		// implementation class.
		return Arrays.asList(new Object[][] { { "single", "127.0.0.1:6379", "false", RedisSingleServiceImpl.class },
				{ "sharded", "127.0.0.1:6380,127.0.0.1:6381", "false", RedisShardedServiceImpl.class },
				{ "cluster", "127.0.0.1:7000,127.0.0.1:7001,127.0.0.1:7002", "true", RedisClusterServiceImpl.class } });
	}

	private final RedisService redis;

	/**
	 * Eight random characters per test instance keep this run's keys apart on the servers; the
	 * keys and flushDB patterns match on this prefix.
	 */
	private final String p = "rj:" + UUID.randomUUID().toString().substring(0, 8) + ":";

	public RedisServiceJobTest(String mode, String servers, String cluster, Class<?> type) {
		// These must be set before CacheConfigure is constructed, because getRedisService's choice
		// of class is checked right after.
		System.setProperty("cacheManager.globalType", "redis");
		System.setProperty("redisManager.connectionString", servers);
		System.setProperty("redisManager.isCluster", cluster);
		redis = new CacheConfigure().getRedisService();
		assertEquals(type, redis.getClass());
	}

	@Test
	public void keysListsAndHashes() throws Exception {
		for (int i = 0; i < 6; i++) {
			redis.set(p + "k" + i, "v" + i);
		}
		assertEquals("v3", redis.get(p + "k3"));
		// In the sharded and cluster layouts k0 to k5 may sit on different servers, so a count of
		// 6 needs every server searched.
		assertEquals(6, redis.keys(p + "k*").size());
		redis.del(p + "k3");
		assertNull(redis.get(p + "k3"));
		assertEquals(5, redis.keys(p + "k*").size());
		redis.setex(p + "short", 1, "x");
		assertEquals("x", redis.get(p + "short"));
		// 2100 ms is more than twice the 1-second lifetime set by setex.
		Thread.sleep(2100);
		assertNull(redis.get(p + "short"));
		assertTrue(redis.exists(p + "k0"));

		String list = p + "list";
		assertEquals(Long.valueOf(3), redis.rpush(list, "a", "b", "c"));
		// lpush returns the total length, 5; pushing y and then z at the head gives [z, y, a, b,
		// c].
		assertEquals(Long.valueOf(5), redis.lpush(list, "y", "z"));
		assertEquals(Arrays.asList("z", "y", "a", "b", "c"), redis.lrange(list, 0, -1));
		assertEquals("z", redis.lpop(list));
		assertEquals("c", redis.rpop(list));
		// After popping z and c the list is [y, a, b]; keeping indexes 1 through -1 drops y.
		redis.ltrim(list, 1, -1);
		assertEquals(Arrays.asList("a", "b"), redis.lrange(list, 0, -1));
		assertEquals(Long.valueOf(2), redis.llen(list));

		String hash = p + "hash";
		redis.hset(hash, "f1", "1");
		Map<String, String> more = new HashMap<String, String>();
		more.put("f2", "2");
		more.put("f3", "3");
		redis.hmset(hash, more);
		redis.hset(hash, new String[] { "f4" }, new String[] { "4" });
		assertEquals("2", redis.hget(hash, "f2"));
		assertEquals(Arrays.asList("1", null, "4"), redis.hmget(hash, new String[] { "f1", "nope", "f4" }));
		// Only fields that existed are counted, so "nope" adds nothing to the result of 1.
		assertEquals(1, redis.hdel(hash, "f1", "nope"));
		assertEquals(new HashSet<String>(Arrays.asList("f2", "f3", "f4")), redis.hgetAll(hash).keySet());

		// Called with this run's prefix pattern; afterwards no key with the prefix remains.
		redis.flushDB(p + "*");
		assertTrue(redis.keys(p + "*").isEmpty());
	}
}
