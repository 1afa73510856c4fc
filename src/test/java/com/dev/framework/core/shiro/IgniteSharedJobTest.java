package com.dev.framework.core.shiro;

import static org.junit.Assert.assertEquals;

import com.dev.framework.core.configure.SystemConfigProperties;

import java.io.Serializable;

import org.apache.shiro.session.mgt.SimpleSession;
import org.junit.BeforeClass;
import org.junit.Test;

/** cacheManager.globalType=ignite and session.remote=ignite: the two contexts' Ignite nodes form one cluster. */
public class IgniteSharedJobTest extends SharedJob {

	@BeforeClass
	public static void startBoth() throws Exception {
		// These settings reach this JVM's properties and the child's -D flags before either
		// context starts.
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

	/** A saved session is stored with the configured timeout, which it reads back with. */
	@Test
	public void storedSessionKeepsTheConfiguredTimeout() {
		IgniteSessionDao dao = new IgniteSessionDao();
		SimpleSession session = new SimpleSession();
		// 5000 ms differs from the configured timeout (1800000 ms when unset). The read-back value
		// shows the configured one was applied.
		session.setTimeout(5000);
		Serializable id = dao.create(session);
		assertEquals(Long.parseLong(SystemConfigProperties.getProperty("session.timeout", "1800000")),
				dao.readSession(id).getTimeout());
	}
}
