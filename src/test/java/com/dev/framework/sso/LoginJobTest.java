/*
 * Login and logout tests through LogonService and LogoutService. They cover the permissions stored
 * in the session, counting of wrong passwords and lockout, forbidden users, the captcha, Shiro's
 * authorization cache, a failing logout callback, expire times read concurrently, and unknown
 * login ids. start() makes one "reader" role, holding a UserService wildcard and a menu right,
 * that most tests reuse; each test creates its own member, so counters and states don't carry over
 * between tests. Tests that switch behaviour through system properties restore them in finally
 * blocks.
 */
package com.dev.framework.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dev.framework.core.authenticate.LogoutService;
import com.dev.framework.core.authenticate.RealmFactory;
import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.core.session.FrameworkSessionImpl;
import com.dev.framework.sso.entity.Role;
import com.dev.framework.sso.enums.UserStateEnum;
import com.dev.framework.sso.service.LoginService;
import com.dev.framework.sso.service.UserService;
import com.dev.framework.test.Contexts;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.session.InvalidSessionException;
import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.subject.Subject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class LoginJobTest {

	private static XmlWebApplicationContext context;
	private static LoginFixture rows;
	/**
	 * The "reader" role; its two right contents are what the permission assertions compare
	 * against.
	 */
	private static Role role;

	@BeforeClass
	public static void start() throws Exception {
		context = Contexts.start();
		rows = new LoginFixture(context);
		// The fixture's role() logs the administrator in to save the role, so it runs after the
		// fixture exists.
		role = rows.role("reader", rows.right("service:UserService.*"), rows.right("menu:users"));
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	/**
	 * fail() throws AssertionError, which is not an Exception, so a login that succeeds still
	 * fails the test. Any other exception is reported by its toString() if it is not a
	 * ServiceException.
	 */
	private static void expectCode(int code, String loginId, String pwd) {
		try {
			rows.login(loginId, pwd);
			fail("login of " + loginId + " should fail with " + code);
		} catch (Exception e) {
			assertTrue(e.toString(), e instanceof ServiceException);
			assertEquals(code, ((ServiceException) e).getErrorCode());
		}
	}

	@Test
	public void loginHoldsRightsAndLogoutEndsTheSession() throws Exception {
		String loginId = rows.member(role, "ann");
		FrameworkSession session = rows.login(loginId, LoginFixture.PWD);
		assertTrue(session.isAuthenticated());
		assertEquals(loginId, session.getUserId());
		// Login also sets the thread's current session in the session store.
		assertEquals(session, CurrentSessionStoreFactory.getCurrentSessionStore().getCurrentSession());
		// "session_permission" holds the right contents of the member's roles, compared as sets
		// because order is not fixed.
		assertEquals(new HashSet<String>(Arrays.asList("service:UserService.*", "menu:users")),
				new HashSet<String>((Collection<String>) session.getAttribute("session_permission")));

		context.getBean(LogoutService.class).logout(session.getSessionId());
		// After logout, a subject rebuilt from the same session id is no longer authenticated.
		assertFalse(new Subject.Builder().sessionId(session.getSessionId()).buildSubject().isAuthenticated());
		try {
			// The old session object still exists, but its Shiro session is gone, so reading from
			// it throws.
			session.getAttribute("session_permission");
			fail("the session should be gone");
		} catch (InvalidSessionException expected) {
		}
	}

	@Test
	public void wrongPasswordsCountUpAndLockOutAtTheLimit() throws Exception {
		String loginId = rows.member(role, "bob");
		// A first wrong password gives error code 1, and the stored count becomes the string "1".
		expectCode(1, loginId, "wrong");
		assertEquals("1", rows.user(loginId).getPwdErrorTime());
		// Lowers the limit to 2, so the next miss reaches it.
		java.lang.System.setProperty("pwdErrorTime", "2");
		try {
			expectCode(1, loginId, "wrong");
			assertEquals("2", rows.user(loginId).getPwdErrorTime());
			// at the limit even the right password is refused, and the count stays
			expectCode(4, loginId, LoginFixture.PWD);
			assertEquals("2", rows.user(loginId).getPwdErrorTime());
			// After updatePwdErrorTime, the right password logs in again, so that call lifts the
			// lock.
			context.getBean(UserService.class).updatePwdErrorTime(loginId);
			assertTrue(rows.login(loginId, LoginFixture.PWD).isAuthenticated());
		} finally {
			java.lang.System.clearProperty("pwdErrorTime");
		}
		// An unknown login id gives the same code 1 as a wrong password.
		expectCode(1, "nobody-" + rows.sfx, LoginFixture.PWD);
	}

	@Test
	public void forbiddenUserCannotLogIn() throws Exception {
		String loginId = rows.member(role, "cid");
		UserService users = context.getBean(UserService.class);
		// A forbidden user also gets code 1. Back in the normal state, the same password works.
		users.updateUserStatus(loginId, UserStateEnum.USER_STATE_FORBID.getValue());
		expectCode(1, loginId, LoginFixture.PWD);
		users.updateUserStatus(loginId, UserStateEnum.USER_STATE_NORML.getValue());
		assertTrue(rows.login(loginId, LoginFixture.PWD).isAuthenticated());
	}

	@Test
	public void requiredCaptchaMustMatchTheSessionsCode() throws Exception {
		String loginId = rows.member(role, "dee");
		java.lang.System.setProperty("captcha.isrequired", "true");
		try {
			// With no current session there is no stored captcha, so login is refused with code 6.
			CurrentSessionStoreFactory.getCurrentSessionStore().removeCurrentSession();
			expectCode(6, loginId, LoginFixture.PWD);
			// the app's captcha page keeps the code it drew in the visitor's session
			Subject visitor = new Subject.Builder().buildSubject();
			// A session of an anonymous subject with no user id, standing in for the visitor's
			// session.
			FrameworkSession visit = new FrameworkSessionImpl(visitor.getSession(), visitor, null);
			visit.setAttribute("captcha", "ab12");
			// Login reads the "captcha" attribute from the thread's current session, so the
			// visitor's session must be current.
			CurrentSessionStoreFactory.getCurrentSessionStore().setCurrentSession(visit);
			try {
				// rows.login passes "ab13" as the password and null as the captcha; the error is
				// 6, not the wrong-password 1.
				rows.login(loginId, "ab13");
				fail();
			} catch (ServiceException e) {
				assertEquals(6, e.getErrorCode());
			}
			// The last argument is the captcha. "AB12" matches the stored "ab12", so the
			// comparison ignores case.
			FrameworkSession session = context.getBean(com.dev.framework.core.authenticate.LogonService.class)
					.login(loginId, LoginFixture.PWD, null, "localhost", "127.0.0.1", null, "AB12");
			assertTrue(session.isAuthenticated());
		} finally {
			java.lang.System.clearProperty("captcha.isrequired");
		}
	}

	/** Another user's rights, cached by a check on that user, stay out of the next login's session and in the cache. */
	@Test
	public void loginTakesOnlyTheUsersOwnRights() throws Exception {
		// A second role with a different right, given to a different member.
		Role writer = rows.role("writer", rows.right("service:RoleService.*"));
		FrameworkSession first = rows.login(rows.member(writer, "eve"), LoginFixture.PWD);
		Subject firstSubject = new Subject.Builder().sessionId(first.getSessionId()).buildSubject();
		// The permission check fills the realm's authorization cache for eve.
		assertTrue(firstSubject.isPermitted("service:RoleService.*"));
		FrameworkSession session = rows.login(rows.member(role, "fay"), LoginFixture.PWD);
		// fay's session must hold only the reader rights, none of eve's cached ones.
		assertEquals(new HashSet<String>(Arrays.asList("service:UserService.*", "menu:users")),
				new HashSet<String>((Collection<String>) session.getAttribute("session_permission")));
		AuthorizingRealm realm = (AuthorizingRealm) context.getBean(RealmFactory.class).getRealm();
		// eve's cache entry must survive fay's login.
		assertTrue(realm.getAuthorizationCache().get(firstSubject.getPrincipals()) != null);
	}

	@Test
	public void logoutEndsTheSessionWhenACallbackFails() throws Exception {
		FrameworkSession session = rows.login(rows.member(role, "gus"), LoginFixture.PWD);
		// Names a logout callback that does not exist.
		java.lang.System.setProperty("logout.callback.names", "noSuchLogoutCallback");
		try {
			// Logout must not throw even though the callback fails; an exception here would fail
			// the test.
			context.getBean(LogoutService.class).logout(session.getSessionId());
		} finally {
			java.lang.System.clearProperty("logout.callback.names");
		}
		assertFalse(new Subject.Builder().sessionId(session.getSessionId()).buildSubject().isAuthenticated());
	}

	/** getExpireTime is now plus the session's timeout, read from sessions of several timeouts at once. */
	@Test
	public void expireTimeIsRightFromManyThreads() throws Exception {
		// Four threads, each reading from its own session, with getExpireTime called concurrently.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			List<Future<String>> bad = new ArrayList<Future<String>>();
			for (int t = 0; t < 4; t++) {
				SimpleSession shiroSession = new SimpleSession();
				// The timeout grows by 400 days per thread: 1000 ms for t=0 and 3 × 34,560,000,000
				// + 1000 ms for t=3. 400L keeps the product in long arithmetic.
				shiroSession.setTimeout(t * 400L * 24 * 3600 * 1000 + 1000);
				FrameworkSession session = new FrameworkSessionImpl(shiroSession, null, "u" + t);
				bad.add(pool.submit(() -> {
					// One SimpleDateFormat per task, because SimpleDateFormat is not thread-safe.
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
					for (int i = 0; i < 5000; i++) {
						String text = session.getExpireTime();
						long expected = java.lang.System.currentTimeMillis() + shiroSession.getTimeout();
						// A correct value has the 14 characters of yyyyMMddHHmmss and lies within
						// 60 s of now plus the timeout.
						if (text.length() != 14 || Math.abs(format.parse(text).getTime() - expected) > 60000) {
							// The bad text is returned so the assertion shows it.
							return text;
						}
					}
					return null;
				}));
			}
			for (Future<String> result : bad) {
				// null means all 5000 reads of that thread were right; get() also rethrows any
				// parse failure.
				assertEquals(null, result.get());
			}
		} finally {
			pool.shutdown();
		}
	}

	@Test
	public void unknownLoginIdIsRefused() {
		LoginService login = context.getBean(LoginService.class);
		// Both overloads of isAuthenticatedUser, with and without the extra null argument, must
		// refuse an unknown id.
		assertFalse(login.isAuthenticatedUser("nobody-" + rows.sfx, LoginFixture.PWD, null, "127.0.0.1"));
		assertFalse(login.isAuthenticatedUser("nobody-" + rows.sfx, LoginFixture.PWD, "127.0.0.1"));
	}
}
