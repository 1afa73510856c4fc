package com.dev.framework.core.shiro;

import org.junit.BeforeClass;
import org.junit.Test;

/** cacheManager.globalType=ignite and session.remote=ignite: the two contexts' Ignite nodes form one cluster. */
public class IgniteSharedJobTest extends SharedJob {

	@BeforeClass
	public static void startBoth() throws Exception {
		start("cacheManager.globalType", "ignite", "session.remote", "ignite");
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
