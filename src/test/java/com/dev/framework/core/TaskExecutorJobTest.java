/*
 * Runs the same jobs through the "taskExecutor" bean under the default provider and under
 * task.provider=akka. Each run starts and closes its own context in runJobs, and reset clears the
 * property and the thread's current session after each test. runJobs calls a bean method by its
 * bean and method names, then a Callable, then a Runnable. It checks that a caller's current
 * session reaches the task and that tasks sent later from a thread without a session see no user.
 */
package com.dev.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dev.framework.core.concurrent.TaskExecutor;
import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.core.session.FrameworkSessionImpl;
import com.dev.framework.test.Contexts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;

import org.apache.shiro.session.mgt.SimpleSession;
import org.junit.After;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class TaskExecutorJobTest {

	public interface EchoTask {
		String userOf(String prefix) throws InterruptedException;
	}

	/**
	 * runJobs passes this name to execute to reach the bean.
	 */
	@Named("echoTask")
	public static class EchoTaskImpl implements EchoTask {
		@Override
		public String userOf(String prefix) throws InterruptedException {
			Thread.sleep(50); // keeps every pool thread busy while several run
			FrameworkSession session = CurrentSessionStoreFactory.getCurrentSessionStore().getCurrentSession();
			// With no current session the result is prefix + "null", for example "user:null".
			return prefix + (session == null ? null : session.getUserId());
		}
	}

	@After
	public void reset() {
		// A context reads the property when it starts, so the next test's context gets the default
		// provider again.
		System.clearProperty("task.provider");
		CurrentSessionStoreFactory.getCurrentSessionStore().removeCurrentSession();
	}

	@Test
	public void springPoolRunsBeanMethodsCallablesAndRunnables() throws Exception {
		// The default handler is JVM-wide, so the old one is kept and restored in finally.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// A copy-on-write list because the handler runs on a pool thread while the test thread
		// reads the list.
		List<Throwable> reported = new CopyOnWriteArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> reported.add(e));
		try {
			runJobs(() -> {
				throw new IllegalStateException("runnable failed");
			});
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// a failing runnable is reported, not kept in a Future that nobody reads
		assertEquals("runnable failed", reported.get(0).getMessage());
	}

	@Test
	public void akkaRunsTheSameJobs() throws Exception {
		// Set before runJobs starts its context, so that context uses the akka provider.
		System.setProperty("task.provider", "akka");
		runJobs(() -> {
		});
	}

	private void runJobs(Runnable extra) throws Exception {
		XmlWebApplicationContext context = Contexts.start();
		try {
			TaskExecutor executor = (TaskExecutor) context.getBean("taskExecutor");
			SimpleSession shiroSession = new SimpleSession();
			shiroSession.setId("s-1");
			CurrentSessionStoreFactory.getCurrentSessionStore()
					.setCurrentSession(new FrameworkSessionImpl(shiroSession, null, "alice"));
			// Alice's session, set on this thread, must reach the pool thread that runs userOf;
			// the test waits at most 10 s.
			assertEquals("user:alice", executor.execute("echoTask", "userOf", "user:").get(10, TimeUnit.SECONDS));
			// later tasks from a thread with no session run on the same pool threads and see no session
			CurrentSessionStoreFactory.getCurrentSessionStore().removeCurrentSession();
			List<Future<?>> later = new ArrayList<>();
			// Eight tasks of 50 ms each reuse the pool threads that ran with alice's session, so
			// "user:null" from every one shows that no thread kept her session.
			for (int i = 0; i < 8; i++) {
				later.add(executor.execute("echoTask", "userOf", "user:"));
			}
			for (Future<?> task : later) {
				assertEquals("user:null", task.get(10, TimeUnit.SECONDS));
			}
			// A Callable's result comes back through the Future.
			assertEquals(42, executor.execute(() -> 42).get(10, TimeUnit.SECONDS));
			CountDownLatch ran = new CountDownLatch(1);
			// The latch shows that the Runnable ran, without reading a result.
			executor.execute(ran::countDown);
			assertTrue(ran.await(10, TimeUnit.SECONDS));
			// Runs last, right before the context closes; the default-pool test passes one that
			// throws.
			executor.execute(extra);
		} finally {
			context.close();
		}
	}
}
