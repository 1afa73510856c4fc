/*
 * Runs the message jobs against the provider that a subclass passes to start(), with a fresh
 * random topic per test. Inbox collects delivered messages under its own monitor and notifies
 * waiters; await and awaitListening wait on that monitor. One job checks that a plain and a named
 * consumer of one topic both get messages in order, and that a shut-down consumer gets nothing
 * more. Another checks that getThreadShareMessageConsumer hands back one consumer per topic,
 * counts its subscribers and shuts it down when the count drops to zero.
 */
package com.dev.framework.service.systemService.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dev.framework.service.systemService.FrameworkMessageCallback;
import com.dev.framework.service.systemService.FrameworkMessageConsumer;
import com.dev.framework.service.systemService.FrameworkMessageService;
import com.dev.framework.test.Contexts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The message jobs, run by one subclass per message.provider (each test class has its own JVM).
 */
public abstract class MessageServiceJobs {

	protected static XmlWebApplicationContext context;

	/**
	 * JUnit makes a new instance for each test, so tests never share a topic.
	 */
	protected final String topic = "msg-" + UUID.randomUUID().toString().substring(0, 8);

	protected static void start(String provider) {
		System.setProperty("message.provider", provider);
		context = Contexts.start();
	}

	@AfterClass
	public static void stop() {
		if (context != null) {
			context.close();
			// Cleared so a later stop call finds nothing to close.
			context = null;
		}
	}

	protected static FrameworkMessageService messages() {
		return context.getBean(FrameworkMessageService.class);
	}

	@Test
	public void consumerReceivesInOrderAndNothingAfterShutdown() throws Exception {
		FrameworkMessageService messages = messages();
		Inbox stopped = new Inbox(topic);
		Inbox running = new Inbox(topic);
		FrameworkMessageConsumer consumer = messages.getMessageConsumer(topic);
		// A second, named consumer keeps receiving after the first is shut down, which shows the
		// topic still carries messages.
		FrameworkMessageConsumer other = messages.getMessageConsumer(topic, "named-" + topic);
		consumer.startup(stopped);
		other.startup(running);
		assertFalse(consumer.isShutdown());
		awaitListening(messages, stopped);
		awaitListening(messages, running);

		messages.send(topic, "m1");
		messages.send(topic, "m2");
		messages.send(topic, "m3");
		assertEquals(Arrays.asList("m1", "m2", "m3"), stopped.await(3));

		consumer.shutdown();
		assertTrue(consumer.isShutdown());
		messages.send(topic, "after");
		assertEquals(Arrays.asList("m1", "m2", "m3", "after"), running.await(4));
		// Gives "after" time to reach the stopped consumer if it still listened; received() must
		// still show three.
		Thread.sleep(500);
		assertEquals(Arrays.asList("m1", "m2", "m3"), stopped.received());
		other.shutdown();
	}

	@Test
	public void threadShareConsumerServesTwoSubscribers() throws Exception {
		FrameworkMessageService messages = messages();
		Inbox inbox = new Inbox(topic);
		FrameworkMessageConsumer first = messages.getThreadShareMessageConsumer(topic);
		first.startup(inbox);
		FrameworkMessageConsumer second = messages.getThreadShareMessageConsumer(topic);
		// A second request for the same topic yields the very same consumer.
		assertSame(first, second);
		// startup counted one subscriber and increaseNum adds the second, making 2.
		second.increaseNum();
		assertEquals(2, second.getSubscribeNum());
		assertTrue(second.getTopicList().contains(topic));
		awaitListening(messages, inbox);

		messages.send(topic, "s1");
		assertEquals(Arrays.asList("s1"), inbox.await(1));
		// Going from 2 to 1 subscribers keeps it running; the next decrease to 0 shuts it down.
		first.decreaseNum();
		assertFalse("one subscriber left", second.isShutdown());
		messages.send(topic, "s2");
		assertEquals(Arrays.asList("s1", "s2"), inbox.await(2));
		second.decreaseNum();
		assertTrue(first.isShutdown());
	}

	/**
	 * Sends probes until the consumer gets one (a Kafka consumer only reads once its group has its
	 * partitions), then forgets them.
	 */
	protected static void awaitListening(FrameworkMessageService messages, Inbox inbox) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		// Sends probe-0, probe-1 and so on, waiting up to 500 ms after each, until one arrives or
		// 60 s pass.
		for (int i = 0; System.currentTimeMillis() < end; i++) {
			messages.send(inbox.topic, Inbox.PROBE + i);
			// Object.wait needs the monitor, and call holds the same monitor when it counts
			// probes. A probe that lands before the wait is still seen once the wait times out.
			synchronized (inbox) {
				inbox.wait(500);
				if (inbox.probes > 0) {
					return;
				}
			}
		}
		fail("consumer of " + inbox.topic + " got nothing in 60 s");
	}

	/** A subscriber: keeps what arrives on its topic, in order (probes only counted). */
	protected static class Inbox implements FrameworkMessageCallback {
		static final String PROBE = "probe-";
		final String topic;
		private final List<String> messages = new ArrayList<String>();
		int probes;

		Inbox(String topic) {
			this.topic = topic;
		}

		@Override
		public synchronized void call(String topic, String message) {
			// A mismatched topic throws AssertionError in the delivering thread, not in the test
			// thread.
			assertEquals(this.topic, topic);
			if (message.startsWith(PROBE)) {
				probes++;
			} else {
				messages.add(message);
			}
			// Wakes both await and awaitListening, which wait on this same object.
			notifyAll();
		}

		synchronized List<String> received() {
			// A copy, so the caller holds no lock and does not see later arrivals.
			return new ArrayList<String>(messages);
		}

		/** What arrived once there are n messages, or after 30 s. */
		synchronized List<String> await(int n) throws InterruptedException {
			long end = System.currentTimeMillis() + 30000;
			// wait(200) releases the monitor so call can add messages; the loop checks the count
			// again after each wake. On timeout the partial list returns and the caller's
			// assertEquals fails with it.
			while (messages.size() < n && System.currentTimeMillis() < end) {
				wait(200);
			}
			return received();
		}
	}
}
