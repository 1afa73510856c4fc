package com.dev.framework.core.shiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dev.framework.core.authenticate.LogonService;
import com.dev.framework.core.authenticate.LogoutService;
import com.dev.framework.core.cache.CacheNames;
import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.sso.LoginFixture;
import com.dev.framework.test.Contexts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.AfterClass;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Jobs shared by two Spring contexts of the start, this test's and one in a second JVM (SecondJvm),
 * under the settings a subclass passes to start: the global cache, and sessions logged in through
 * LogonService on one context and looked up by FrameworkSession.getSessionFromSessionId on both.
 */
abstract class SharedJob {

	/**
	 * One suffix per run goes into cache keys, the login id and the permission, so runs on shared
	 * servers do not collide.
	 */
	static final String SFX = UUID.randomUUID().toString().substring(0, 8);

	static XmlWebApplicationContext context;

	static SecondJvm second;

	static void start(String... keyValues) throws Exception {
		Map<String, String> settings = new LinkedHashMap<String, String>();
		// Arguments are key, value pairs; an odd count throws. Each pair is set here and also
		// passed to the child as -D.
		for (int i = 0; i < keyValues.length; i += 2) {
			settings.put(keyValues[i], keyValues[i + 1]);
			System.setProperty(keyValues[i], keyValues[i + 1]);
		}
		// The child starts first, so both contexts boot at once. The ping then waits for the
		// child's context.
		second = new SecondJvm(settings);
		context = Contexts.start();
		assertEquals("ready", second.ask("ping"));
	}

	@AfterClass
	public static void stop() throws Exception {
		// This removes the current session that login left on this thread.
		CurrentSessionStoreFactory.getCurrentSessionStore().removeCurrentSession();
		try {
			// Either may be null if start failed early. The child is closed first, and this
			// context still closes if that throws.
			if (second != null) {
				second.close();
			}
		} finally {
			if (context != null) {
				context.close();
			}
		}
	}

	/** A value put through one context is read, and evicted, through the other. */
	void globalCacheIsShared() throws Exception {
		Cache global = context.getBean(CacheManager.class).getCache(CacheNames.GLOBAL);
		// The child answers the value as JSON text, e.g. ["a","<SFX>"].
		global.put("gc:" + SFX, new ArrayList<String>(Arrays.asList("a", SFX)));
		assertEquals("[\"a\",\"" + SFX + "\"]", second.ask("get gc:" + SFX));
		assertEquals("ok", second.ask("put gc2:" + SFX + " from second"));
		assertEquals("from second", global.get("gc2:" + SFX).get());
		// putIfAbsent must return the child's value and leave it in place.
		assertEquals("from second", global.putIfAbsent("gc2:" + SFX, "from here").get());
		assertEquals("from second", global.get("gc2:" + SFX).get());
		global.evict("gc:" + SFX);
		assertEquals("none", second.ask("get gc:" + SFX));
	}

	/**
	 * A user with a role holding one right logs in here; the other context finds the session
	 * authenticated with the right; logout here ends it on both.
	 */
	void sessionIsShared(boolean byToken) throws Exception {
		String loginId = "sh_" + SFX;
		LoginFixture.memberWithRight(context, loginId, "service:Shared" + SFX + ".run");

		FrameworkSession session = context.getBean(LogonService.class).login(loginId, "pwd", "sso", "localhost",
				"127.0.0.1", null, null);
		// In JWT mode the session is looked up by token, in the others by session id.
		String id = byToken ? session.getToken() : session.getSessionId();
		assertEquals("true " + loginId + " [service:Shared" + SFX + ".run]", second.ask("session " + id));
		FrameworkSession here = FrameworkSession.getSessionFromSessionId(id);
		assertTrue(here.isAuthenticated());
		assertTrue(((Collection<?>) here.getAttribute("session_permission")).contains("service:Shared" + SFX + ".run"));

		if (byToken) {
			// A JWT carries the whole session and nothing records a logout, so the token rebuilds
			// the session on any context until it expires: logout cannot end it.
			return;
		}
		context.getBean(LogoutService.class).logout(id);
		FrameworkSession after = FrameworkSession.getSessionFromSessionId(id);
		// After logout the session is either gone or unauthenticated, both here and in the child.
		assertTrue(after == null || !after.isAuthenticated());
		String there = second.ask("session " + id);
		assertTrue(there, "none".equals(there) || there.startsWith("false"));
	}
}
