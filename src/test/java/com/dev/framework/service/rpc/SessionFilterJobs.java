package com.dev.framework.service.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.dev.framework.core.session.CurrentSessionStore;
import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.service.util.SystemServiceUtils;
import com.dev.framework.sso.LoginFixture;
import com.dev.framework.test.Contexts;

import java.util.UUID;

import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * SessionFilter on both ends of a real Dubbo call on 127.0.0.1 (registry N/A, direct url); the
 * subclasses run it with session.remote local and jwt.
 */
public abstract class SessionFilterJobs {

	private static XmlWebApplicationContext context;
	private static LoginFixture rows;
	private static ServiceConfig<RpcProbeService> service;
	private static ReferenceConfig<RpcProbeService> reference;

	static void start() throws Exception {
		context = Contexts.start();
		rows = new LoginFixture(context);
		int port = Dubbos.freePort();
		service = Dubbos.export(RpcProbeService.class, context.getBean(RpcProbeService.class), port, null, "session");
		reference = Dubbos.refer(RpcProbeService.class, "dubbo://127.0.0.1:" + port, null, "session");
	}

	@AfterClass
	public static void stop() {
		reference.destroy();
		service.unexport();
		context.close();
	}

	@Test
	public void providerSeesTheCallersSessionAndItsChangesComeBack() throws Exception {
		CurrentSessionStore store = CurrentSessionStoreFactory.getCurrentSessionStore();
		// The login makes this the current session. probe.in is set on it for the provider to read
		// back.
		FrameworkSession session = rows.login(rows.admin.getLoginId(), LoginFixture.PWD);
		String in = UUID.randomUUID().toString();
		session.setAttribute("probe.in", in);

		// The provider saw the caller's user and attribute.
		assertEquals(session.getUserId() + "|a|" + in, reference.get().probe("a"));
		// the attribute the provider set is on the caller's session; the cache entry is gone again
		assertEquals(session.getSessionId(), store.getCurrentSession().getSessionId());
		assertEquals("a", store.getCurrentSession().getAttribute("probe.out"));
		// No temporary cache entry for this session may remain after the call, in either mode.
		assertNull(SystemServiceUtils.getFrameworkCacheService().get("tempjwt_shiro_redis_session:" + session.getSessionId()));

		// a caller without a session sends none, and the provider keeps none from the last call
		store.removeCurrentSession();
		assertEquals("none|b", reference.get().probe("b"));
	}
}
