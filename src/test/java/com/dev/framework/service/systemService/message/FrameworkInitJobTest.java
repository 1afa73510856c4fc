/*
 * Sets system properties that switch on ZooKeeper, Kafka and an Ignite message provider, then
 * starts a context against an in-JVM ZooKeeper. It checks that each client is live: the Curator
 * client has started and connects, the Ignite node exists, and a pooled Kafka producer gets a send
 * acknowledged. It then closes the context and checks that each was stopped and its static holder
 * cleared. The server is closed in finally whatever the assertions do, but the properties stay set
 * for the rest of the JVM.
 */
package com.dev.framework.service.systemService.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dev.framework.core.ignite.IgniteContext;
import com.dev.framework.core.kafka.KafkaConnectionPool;
import com.dev.framework.test.Contexts;

import java.util.concurrent.TimeUnit;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.test.TestingServer;
import org.apache.ignite.Ignition;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * FrameworkInitConfigure under SystemSwitch: zookeeper.enabled, kafka.enabled and an Ignite provider
 * (message.provider=ignite) start the Curator client (on a TestingServer of this JVM), the Ignite node
 * and the Kafka producer pool (broker of .ci/servers) with the context, and closing the context stops
 * all three.
 */
public class FrameworkInitJobTest {

	@Test
	public void clientsStartWithTheContextAndStopWithIt() throws Exception {
		// The connect string exists only after the server starts.
		TestingServer zookeeper = new TestingServer(true);
		try {
			System.setProperty("zookeeper.connectionString", zookeeper.getConnectString());
			System.setProperty("zookeeper.enabled", "true");
			System.setProperty("kafka.enabled", "true");
			System.setProperty("message.provider", "ignite");
			XmlWebApplicationContext context = Contexts.start();

			CuratorFramework curator = context.getBean(CuratorFramework.class);
			assertEquals(CuratorFrameworkState.STARTED, curator.getState());
			// STARTED only means start() ran; blockUntilConnected proves a live session with the
			// server.
			assertTrue(curator.blockUntilConnected(20, TimeUnit.SECONDS));
			assertNotNull(IgniteContext.getIgnite());
			GenericObjectPool<Producer<String, String>> pool = KafkaConnectionPool.getConnectionPool();
			assertNotNull(pool);
			Producer<String, String> producer = pool.borrowObject();
			// get() waits for the broker's acknowledgement, so an unreachable broker fails here
			// within 30 s.
			producer.send(new ProducerRecord<String, String>("init-job", "ping")).get(30, TimeUnit.SECONDS);
			// Returned to the pool so the producer is among those closed with it.
			pool.returnObject(producer);

			context.close();
			assertFalse(context.isActive());
			assertEquals(CuratorFrameworkState.STOPPED, curator.getState());
			assertNull(IgniteContext.getIgnite());
			// An empty allGrids shows that no Ignite node is left in the JVM, not just that the
			// static holder is null.
			assertTrue(Ignition.allGrids().isEmpty());
			assertNull(KafkaConnectionPool.getConnectionPool());
			try {
				// Kafka's producer throws IllegalStateException when send is called after close.
				producer.send(new ProducerRecord<String, String>("init-job", "after"));
				fail("the pooled producer was not closed");
			} catch (IllegalStateException e) {
				// closed with the pool
			}
		} finally {
			zookeeper.close();
		}
	}
}
