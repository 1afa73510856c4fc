package com.dev.framework.service.systemService.kafka;

import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.service.systemService.FrameworkMessageCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * Polls the topics of one FrameworkMessageConsumerImpl on its own thread and hands every record
 * (topic, value) to the callback. shutdown may be called from any thread: it wakes the polling
 * consumer, which then leaves the loop and closes itself on its own thread.
 */
public class ConsumerRunner implements Runnable {

	private static Log logger = LogFactory.getLog(ConsumerRunner.class);

	private final AtomicBoolean closed = new AtomicBoolean(false);

	private final FrameworkMessageCallback callback;

	private final List<String> topics;

	private final String groupId;

	private final boolean fromBeginning;

	/**
	 * Volatile so that shutdown on another thread sees the consumer set by run. It is null before
	 * run creates it and again after the consumer is closed.
	 */
	private volatile KafkaConsumer<String, String> consumer;

	public ConsumerRunner(FrameworkMessageCallback callback, List<String> topics, String groupId, boolean fromBeginning) {
		this.callback = callback;
		// the caller keeps changing its own list (pooled consumers add topics and restart)
		this.topics = new ArrayList<String>(topics);
		this.groupId = groupId;
		this.fromBeginning = fromBeginning;
	}

	private Properties buildProperties() {
		Properties props = new Properties();
		props.put("bootstrap.servers", SystemConfigProperties.getProperty("kafka.bootstrap.servers", "127.0.0.1:9092"));
		props.put("group.id", groupId);
		// Offsets are committed on a timer no matter what the callback did, so a record whose
		// callback failed is not delivered again.
		props.put("enable.auto.commit", "true");
		props.put("auto.commit.interval.ms", SystemConfigProperties.getProperty("kafka.auto.commit.interval.ms", "1000"));
		props.put("session.timeout.ms", SystemConfigProperties.getProperty("kafka.session.timeout.ms", "30000"));
		props.put("request.timeout.ms", SystemConfigProperties.getProperty("kafka.request.timeout.ms", "30000"));
		// a new group starts at the first record when reading from the beginning, else at the end
		props.put("auto.offset.reset", fromBeginning ? "earliest" : "latest");
		props.put("key.deserializer", StringDeserializer.class.getName());
		props.put("value.deserializer", StringDeserializer.class.getName());
		return props;
	}

	@Override
	public void run() {
		KafkaConsumer<String, String> kafkaConsumer = null;
		try {
			// Created on the polling thread because KafkaConsumer is not thread safe; wakeup is
			// the only call made from other threads.
			kafkaConsumer = new KafkaConsumer<String, String>(buildProperties());
			this.consumer = kafkaConsumer;
			kafkaConsumer.subscribe(topics);
			while (!closed.get()) {
				// The one-second bound on poll means the closed flag is checked at least once a
				// second even without a wakeup.
				ConsumerRecords<String, String> records = kafkaConsumer.poll(Duration.ofMillis(1000));
				for (ConsumerRecord<String, String> record : records) {
					// a poll that returned while shutdown ran hands nothing more to the callback
					if (closed.get()) {
						break;
					}
					try {
						callback.call(record.topic(), record.value());
					} catch (Exception e) {
						// one failing message must not stop the consumer thread
						logger.error("kafka message callback failed, topic " + record.topic(), e);
					}
				}
			}
		} catch (WakeupException e) {
			// thrown by poll after shutdown; anything else is a real error
			if (!closed.get()) {
				throw e;
			}
		} catch (Exception e) {
			// Any other failure is logged and ends the thread; finally still closes the consumer.
			logger.error("kafka consumer " + topics + " stopped", e);
		} finally {
			if (kafkaConsumer != null) {
				try {
					kafkaConsumer.close();
				} catch (Exception e) {
					logger.error("", e);
				}
			}
			// Cleared so that a later shutdown does not call wakeup on a closed consumer.
			this.consumer = null;
		}
	}

	/**
	 * Stops polling: the consumer is woken up and closed by the polling thread.
	 */
	public void shutdown() {
		// The flag is set before wakeup so that the WakeupException handler finds closed true and
		// swallows it.
		closed.set(true);
		KafkaConsumer<String, String> c = this.consumer;
		if (c != null) {
			c.wakeup();
		}
	}

}
