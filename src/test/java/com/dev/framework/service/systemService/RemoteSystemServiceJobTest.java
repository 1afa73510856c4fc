/*
 * Starts a ZooKeeper TestingServer and publishes its connect string before the inherited start()
 * builds a context with Redis cache and ZooKeeper lock and counter. At the end it closes the
 * context before the server. It adds a contention job: thirty threads meet at a barrier and
 * increment one counter at once. The job accepts failed increments but no repeated value, and the
 * stored count must equal the successful ones.
 */
package com.dev.framework.service.systemService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cache on Redis (127.0.0.1:6379, .ci/servers), lock and counter on ZooKeeper (curator-test's
 * TestingServer in this JVM); the global services on the same two.
 */
public class RemoteSystemServiceJobTest extends SystemServiceJobs {

	private static TestingServer zookeeper;

	@BeforeClass
	public static void startRemote() throws Exception {
		// The connect string exists only once the server runs, and the context reads the property
		// when it starts.
		zookeeper = new TestingServer(true);
		System.setProperty("zookeeper.connectionString", zookeeper.getConnectString());
		start("redis", "zookeeper", "zookeeper");
	}

	@AfterClass
	public static void stopZookeeper() throws Exception {
		// The context closes while ZooKeeper is still up. Setting context to null makes the
		// inherited @AfterClass stop, which JUnit runs next, skip a second close.
		stop();
		context = null;
		zookeeper.close();
	}

	@Override
	protected boolean testGlobals() {
		return true;
	}

	/** Thirty threads increment at once: one whose retries run out fails, none gets a number twice. */
	@Test
	public void contendedIncrementFailsRatherThanRepeatANumber() throws Exception {
		FrameworkAtomicLongService service = context.getBean(FrameworkAtomicLongService.class);
		// A random path keeps reruns from sharing a counter.
		String path = "sys/contended-" + UUID.randomUUID();
		service.getFrameworkAtomicLong(path).set(0);
		CyclicBarrier together = new CyclicBarrier(30);
		ExecutorService pool = Executors.newFixedThreadPool(30);
		List<Future<Long>> results = new ArrayList<Future<Long>>();
		for (int t = 0; t < 30; t++) {
			results.add(pool.submit(() -> {
				FrameworkAtomicLong counter = service.getFrameworkAtomicLong(path);
				// Each thread fetches its counter before the barrier, so only the increments
				// overlap.
				together.await();
				return counter.incrementAndGet();
			}));
		}
		Set<Long> seen = new HashSet<Long>();
		for (Future<Long> f : results) {
			try {
				// A repeated value makes seen.add return false. A thread whose increment threw is
				// simply not counted.
				assertTrue(seen.add(f.get(60, TimeUnit.SECONDS)));
			} catch (ExecutionException failed) {
				// retries ran out
			}
		}
		pool.shutdown();
		// The counter starts at 0 and each success adds one, so for example 28 successes must
		// leave 28.
		assertEquals(seen.size(), service.getFrameworkAtomicLong(path).get());
	}
}
