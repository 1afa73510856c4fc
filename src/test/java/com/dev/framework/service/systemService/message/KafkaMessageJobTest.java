/*
 * Runs the shared message jobs with provider kafka and adds two Kafka-only jobs. In the first, a
 * from-beginning consumer started after two sends still gets both, then a later one. In the
 * second, with kafka.messageconsumer.num set to 1, a thread-share consumer for a second topic
 * still delivers that topic's messages to its own callback. The property is cleared in finally.
 */
package com.dev.framework.service.systemService.message;

import static org.junit.Assert.assertEquals;

import com.dev.framework.service.systemService.FrameworkMessageConsumer;
import com.dev.framework.service.systemService.FrameworkMessageService;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Messages over Kafka (message.provider=kafka): the broker of .ci/servers (stubs/kafka/start-kafka.sh)
 * at kafka.bootstrap.servers, 127.0.0.1:9092 unless set.
 */
public class KafkaMessageJobTest extends MessageServiceJobs {

	@BeforeClass
	public static void startKafka() {
		start("kafka");
	}

	@Test
	public void fromBeginningConsumerAlsoGetsEarlierMessages() throws Exception {
		FrameworkMessageService messages = messages();
		// Both are sent before any consumer exists, so only reading from the earliest offset can
		// deliver them.
		messages.send(topic, "b1");
		messages.send(topic, "b2");
		Inbox inbox = new Inbox(topic);
		FrameworkMessageConsumer consumer = messages.getFromBeginningMessageConsumer(topic);
		consumer.startup(inbox);
		assertEquals(Arrays.asList("b1", "b2"), inbox.await(2));
		messages.send(topic, "b3");
		assertEquals(Arrays.asList("b1", "b2", "b3"), inbox.await(3));
		consumer.shutdown();
	}

	@Test
	public void fullPoolServesANewTopicWithItsOwnCallback() throws Exception {
		FrameworkMessageService messages = messages();
		// Set before the first thread-share consumer is made, so that one consumer already fills
		// the limit.
		System.setProperty("kafka.messageconsumer.num", "1");
		try {
			Inbox first = new Inbox(topic);
			Inbox second = new Inbox(topic + "-2");
			FrameworkMessageConsumer consumer = messages.getThreadShareMessageConsumer(first.topic);
			consumer.startup(first);
			FrameworkMessageConsumer shared = messages.getThreadShareMessageConsumer(second.topic);
			shared.startup(second);
			// Kafka consumers read only once their group holds partitions, so both wait for a
			// probe before the real sends.
			awaitListening(messages, first);
			awaitListening(messages, second);
			messages.send(first.topic, "f1");
			messages.send(second.topic, "s1");
			// Each inbox asserts its own topic in call, so a message delivered to the wrong
			// callback fails there.
			assertEquals(Arrays.asList("f1"), first.await(1));
			assertEquals(Arrays.asList("s1"), second.await(1));
			shared.shutdown();
			consumer.shutdown();
		} finally {
			System.clearProperty("kafka.messageconsumer.num");
		}
	}
}
