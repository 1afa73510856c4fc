package com.dev.framework.service.systemService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.dev.framework.test.Contexts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The system service jobs, run by one subclass per provider group (each test class has its own JVM).
 * The second holder of a lock or counter is a second thread on the same context: a second context in
 * this JVM would not be a second client, since IgniteContext keeps one node in a static field (the
 * second context reuses it, and closing either closes it) and the zookeeper services look the Curator
 * client up through the static ApplicationUtils (the last context's client serves both).
 */
public abstract class SystemServiceJobs {

	protected static XmlWebApplicationContext context;

	/** Increments per thread in the counter job; ZooKeeper's optimistic counter is slow, so others raise it. */
	protected static int increments = 50;

	private static final ExecutorService other = Executors.newSingleThreadExecutor();

	private final String id = UUID.randomUUID().toString().substring(0, 8);

	protected static void start(String cache, String lock, String atomicLong) {
		System.setProperty("cacheManager.globalType", cache);
		System.setProperty("lock.provider", lock);
		System.setProperty("atomiclong.provider", atomicLong);
		context = Contexts.start();
	}

	@AfterClass
	public static void stop() {
		other.shutdownNow();
		if (context != null) {
			context.close();
		}
	}

	/** Whether GlobalCacheService (RedisService) and GlobalLockService get a provider not yet tested by another group. */
	protected abstract boolean testGlobals();

	@Test
	public void cacheStringsExpiryPatternsAndHashes() throws Exception {
		FrameworkCacheService cache = context.getBean(FrameworkCacheService.class);
		String p = "sys-" + id + ":";
		cache.put(p + "a", "1");
		cache.put(p + "b", "2", 1);
		cache.put(p + "c", "3");
		assertEquals("1", cache.get(p + "a"));
		assertEquals("2", cache.get(p + "b"));
		cache.del(p + "a");
		assertNull(cache.get(p + "a"));
		cache.hset(p + "h", "f1", "x");
		cache.hmset(p + "h", Collections.singletonMap("f2", "y"));
		assertEquals("x", cache.hget(p + "h", "f1"));
		assertEquals(Arrays.asList("y", null, "x"), cache.hmget(p + "h", new String[] { "f2", "f9", "f1" }));
		assertEquals(2, cache.hgetAll(p + "h").size());
		cache.put("sys-other-" + id, "kept");
		cache.delByPattern(p + "*");
		assertNull(cache.get(p + "c"));
		assertTrue(cache.hgetAll(p + "h").isEmpty());
		assertEquals("kept", cache.get("sys-other-" + id));
		Thread.sleep(1500);
		assertNull(cache.get(p + "b"));
		cache.delAll();
		assertNull(cache.get("sys-other-" + id));
	}

	@Test
	public void globalCacheStringsExpiryAndPatterns() throws Exception {
		assumeTrue(testGlobals());
		GlobalCacheService cache = context.getBean(GlobalCacheService.class);
		String p = "sysg-" + id + ":";
		cache.putString(p + "a", "1");
		cache.putString(p + "b", "2", 1);
		cache.putString(p + "c", "3");
		assertEquals("1", cache.getString(p + "a"));
		assertEquals("2", cache.getString(p + "b"));
		cache.delString(p + "a");
		assertNull(cache.getString(p + "a"));
		cache.putString("sysg-other-" + id, "kept");
		cache.delByPattern(p + "*");
		assertNull(cache.getString(p + "c"));
		assertEquals("kept", cache.getString("sysg-other-" + id));
		Thread.sleep(1500);
		assertNull(cache.getString(p + "b"));
		cache.delAll();
		assertNull(cache.getString("sysg-other-" + id));
	}

	@Test
	public void secondHolderWaitsForTheLock() throws Exception {
		FrameworkLockService locks = context.getBean(FrameworkLockService.class);
		assertExclusive(() -> {
			FrameworkLockMutex m = locks.getFrameworkLockMutex("sys/lock-" + id);
			return new Mutex(m::acquire, m::release);
		});
	}

	@Test
	public void globalLockSecondHolderWaits() throws Exception {
		assumeTrue(testGlobals());
		GlobalLockService locks = context.getBean(GlobalLockService.class);
		assertExclusive(() -> {
			GlobalLockMutex m = locks.getGlobalLockMutex("sys-global-" + id);
			return new Mutex(m::acquire, m::release);
		});
	}

	@Test
	public void atomicLongCountsAcrossThreads() throws Exception {
		FrameworkAtomicLongService service = context.getBean(FrameworkAtomicLongService.class);
		String path = "sys/counter-" + id;
		service.getFrameworkAtomicLong(path).set(10);
		ExecutorService pool = Executors.newFixedThreadPool(2);
		List<Future<List<Long>>> results = new ArrayList<Future<List<Long>>>();
		for (int t = 0; t < 2; t++) {
			results.add(pool.submit(() -> {
				FrameworkAtomicLong counter = service.getFrameworkAtomicLong(path);
				List<Long> seen = new ArrayList<Long>();
				for (int i = 0; i < increments; i++) {
					seen.add(counter.incrementAndGet());
				}
				return seen;
			}));
		}
		Set<Long> distinct = new HashSet<Long>();
		for (Future<List<Long>> f : results) {
			distinct.addAll(f.get(60, TimeUnit.SECONDS));
		}
		pool.shutdown();
		assertEquals(2 * increments, distinct.size());
		assertEquals(9 + 2 * increments, service.getFrameworkAtomicLong(path).decrementAndGet());
		assertEquals(9 + 2 * increments, service.getFrameworkAtomicLong(path).get());
	}

	interface Acquire {
		boolean acquire(long time, TimeUnit unit) throws Exception;
	}

	interface Release {
		void release() throws Exception;
	}

	static final class Mutex {
		final Acquire acquire;
		final Release release;

		Mutex(Acquire acquire, Release release) {
			this.acquire = acquire;
			this.release = release;
		}
	}

	/** This thread holds one mutex of the path; the other thread's mutex of it fails while held and wins after release. */
	private void assertExclusive(Callable<Mutex> newMutex) throws Exception {
		Mutex first = newMutex.call();
		assertTrue(first.acquire.acquire(5, TimeUnit.SECONDS));
		Mutex second = other.submit(newMutex).get();
		assertFalse(other.submit(() -> second.acquire.acquire(300, TimeUnit.MILLISECONDS)).get());
		first.release.release();
		assertTrue(other.submit(() -> second.acquire.acquire(5, TimeUnit.SECONDS)).get());
		other.submit(() -> {
			second.release.release();
			return null;
		}).get();
	}
}
