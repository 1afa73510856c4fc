package com.dev.framework.core.shiro;

import org.junit.BeforeClass;
import org.junit.Test;

/** cacheManager.globalType=redis and session.remote=redis, both contexts on the single redis-server. */
public class RedisSharedJobTest extends SharedJob {

	@BeforeClass
	public static void startBoth() throws Exception {
		// start sets each pair as a system property here and also passes it to the second JVM.
		start("cacheManager.globalType", "redis", "session.remote", "redis", "redisManager.connectionString",
				"127.0.0.1:6379", "redisManager.isCluster", "false");
	}

	@Test
	public void globalCache() throws Exception {
		globalCacheIsShared();
	}

	@Test
	public void session() throws Exception {
		sessionIsShared(false);
	}
}
