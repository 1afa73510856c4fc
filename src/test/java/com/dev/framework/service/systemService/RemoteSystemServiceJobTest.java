package com.dev.framework.service.systemService;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Cache on Redis (127.0.0.1:6379, .ci/servers), lock and counter on ZooKeeper (curator-test's
 * TestingServer in this JVM); the global services on the same two.
 */
public class RemoteSystemServiceJobTest extends SystemServiceJobs {

	private static TestingServer zookeeper;

	@BeforeClass
	public static void startRemote() throws Exception {
		zookeeper = new TestingServer(true);
		System.setProperty("zookeeper.connectionString", zookeeper.getConnectString());
		start("redis", "zookeeper", "zookeeper");
	}

	@AfterClass
	public static void stopZookeeper() throws Exception {
		stop();
		context = null;
		zookeeper.close();
	}

	@Override
	protected boolean testGlobals() {
		return true;
	}
}
