/*
 * Exercises the framework's caches in one Spring context that start opens before the tests and
 * stop closes after them. The CacheManager's "global", "session" and "local" caches are driven
 * through Spring's Cache interface. The static LocalCacheService is checked for expiry, pattern
 * deletion and hash fields. The RedisService bean is checked for keys, lists and hashes. Only the
 * first test sets a current framework session on the test thread, and it removes that session
 * before it returns.
 */
package com.dev.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dev.framework.core.local.LocalCacheService;
import com.dev.framework.core.redis.RedisService;
import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.session.FrameworkSessionImpl;
import com.dev.framework.test.Contexts;

import java.util.Arrays;
import java.util.Collections;

import org.apache.shiro.session.mgt.SimpleSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class CacheJobTest {

	/**
	 * Shared by every test in the class, so all of them see the same beans and the same cache
	 * contents.
	 */
	private static XmlWebApplicationContext context;

	@BeforeClass
	public static void start() {
		context = Contexts.start();
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	@Test
	public void cacheManagerCachesPutGetAndEvict() {
		SimpleSession shiroSession = new SimpleSession();
		shiroSession.setId("s-2");
		// The loop below uses the "session" cache while this session (id "s-2", user "bob") is
		// current on the test thread.
		CurrentSessionStoreFactory.getCurrentSessionStore().setCurrentSession(new FrameworkSessionImpl(shiroSession, null, "bob"));
		CacheManager cacheManager = context.getBean(CacheManager.class);
		for (String name : Arrays.asList("global", "session", "local")) {
			Cache cache = cacheManager.getCache(name);
			cache.put("k", Arrays.asList("v1", "v2"));
			// Lists are compared with List.equals, so a cache that hands back an equal copy still
			// passes.
			assertEquals(name, Arrays.asList("v1", "v2"), cache.get("k").get());
			// putIfAbsent on a key that already exists returns the old list, and "second" is never
			// stored, as the next get confirms.
			assertEquals(name, Arrays.asList("v1", "v2"), cache.putIfAbsent("k", "second").get());
			assertEquals(name, Arrays.asList("v1", "v2"), cache.get("k").get());
			cache.evict("k");
			// After evict, get must return null itself, not a wrapper around null.
			assertNull(name, cache.get("k"));
		}
		// the in-memory global and local caches keep a key apart
		cacheManager.getCache("global").put("same", "g");
		// "same" is written to both caches before either is read, so a store shared by the two
		// caches would return "l" from both.
		cacheManager.getCache("local").put("same", "l");
		assertEquals("g", cacheManager.getCache("global").get("same").get());
		assertEquals("l", cacheManager.getCache("local").get("same").get());
		// Clears the session so that later code on this thread runs without one.
		CurrentSessionStoreFactory.getCurrentSessionStore().removeCurrentSession();
	}

	@Test
	public void localKeysExpireAndPatternsDeleteOnlyMatches() throws Exception {
		// The third argument is a lifetime of 1, and the key must be gone after the 1100 ms sleep
		// further down.
		LocalCacheService.put("short", "v", 1);
		LocalCacheService.put("user:1", "a");
		LocalCacheService.put("user:2", "b");
		LocalCacheService.put("role:1", "c");
		// Both "user:" keys go, and "role:1" must stay.
		LocalCacheService.delByPattern("user:*");
		assertNull(LocalCacheService.get("user:1"));
		assertNull(LocalCacheService.get("user:2"));
		assertEquals("c", LocalCacheService.get("role:1"));
		LocalCacheService.put("core.a1", "d");
		LocalCacheService.put("corexa2", "e");
		// The "." in the pattern must match only a literal dot, so "corexa2" survives even though
		// a regex "." would match its "x".
		LocalCacheService.delByPattern("core.a*");
		assertNull(LocalCacheService.get("core.a1"));
		assertEquals("e", LocalCacheService.get("corexa2"));
		Thread.sleep(1100);
		assertNull(LocalCacheService.get("short"));
		LocalCacheService.hset("h", "f1", "1");
		// hmset adds f2 to the hash that hset started and keeps f1, so hgetAll below has size 2.
		LocalCacheService.hmset("h", Collections.singletonMap("f2", "2"));
		assertEquals("1", LocalCacheService.hget("h", "f1"));
		// Values come back in the order the fields were asked for, with null for the absent "f3".
		assertEquals(Arrays.asList("2", null), LocalCacheService.hmget("h", new String[] { "f2", "f3" }));
		assertEquals(2, LocalCacheService.hgetAll("h").size());
	}

	@Test
	public void memoryRedisServiceKeysListsAndHashes() {
		RedisService redis = context.getBean(RedisService.class);
		redis.set("a", "1");
		assertEquals("1", redis.get("a"));
		redis.del("a");
		assertEquals(false, redis.exists("a"));
		// rpush returns the new length, 3, for the list [x, y, z].
		assertEquals(Long.valueOf(3), redis.rpush("l", "x", "y", "z"));
		assertEquals("x", redis.lpop("l"));
		assertEquals("z", redis.rpop("l"));
		// After lpop and rpop only "y" is left; lpush then puts p and then q at the head.
		redis.lpush("l", "p", "q");
		// The end index -1 means the last element, so the whole list [q, p, y] is returned.
		assertEquals(Arrays.asList("q", "p", "y"), redis.lrange("l", 0, -1));
		// Keeps indexes 0 and 1, [q, p], so llen is 2.
		redis.ltrim("l", 0, 1);
		assertEquals(Long.valueOf(2), redis.llen("l"));
		redis.hset("h", new String[] { "f1", "f2" }, new String[] { "1", "2" });
		assertEquals("2", redis.hget("h", "f2"));
		// hdel returns how many fields it removed; here that is one.
		assertEquals(1, redis.hdel("h", "f1"));
		assertEquals(Collections.singletonMap("f2", "2"), redis.hgetAll("h"));
		// Of the keys this test leaves, only "h" matches "h*"; "a" was deleted and "l" does not
		// match.
		assertEquals(1, redis.keys("h*").size());
	}
}
