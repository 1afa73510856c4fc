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
}
