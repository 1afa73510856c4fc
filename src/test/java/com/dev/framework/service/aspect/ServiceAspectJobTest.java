/*
 * Starts the shared test context once and takes the proxied AspectDemoService bean from it.
 * Through that proxy it drives three aspects: logging, session attribute filling and storing, and
 * parameter validation. The log test captures ServiceLogAspect's logger in a StringWriter and
 * flips the log.service.open system property between calls on the same proxy. The session test
 * installs a session in the current store before calling. Each test restores the property, the
 * appender or the current session in a finally block, because the context and the thread are
 * shared.
 */
package com.dev.framework.service.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.core.session.FrameworkSessionImpl;
import com.dev.framework.test.Contexts;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.shiro.session.mgt.SimpleSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class ServiceAspectJobTest {

	private static XmlWebApplicationContext context;

	private static AspectDemoService service;

	@BeforeClass
	public static void start() {
		context = Contexts.start();
		service = context.getBean(AspectDemoService.class);
	}

	@AfterClass
	public static void stop() {
		System.clearProperty("log.service.open");
		context.close();
	}

	@Test
	public void serviceLogAspectLogsArgsAndResultUnlessDisabled() {
		StringWriter out = new StringWriter();
		Logger logger = Logger.getLogger(ServiceLogAspect.class);
		logger.setLevel(Level.INFO);
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), out);
		logger.addAppender(appender);
		try {
			// With log.service.open set to false, nothing may reach the writer. The test relies on
			// the property being read on each call, since it changes between calls on one context.
			System.setProperty("log.service.open", "false");
			service.echo("off");
			assertEquals("", out.toString());
			System.setProperty("log.service.open", "true");
			assertEquals("echo:abc", service.echo("abc"));
			// One log line must carry the JSON array of the arguments, the result and the
			// interface name.
			assertTrue(out.toString(), out.toString().contains("[\"abc\"]"));
			assertTrue(out.toString(), out.toString().contains("echo:abc"));
			assertTrue(out.toString(), out.toString().contains("AspectDemoService"));
			// quiet carries @DisabledLog, so the captured text must be exactly the same after it
			// runs.
			String before = out.toString();
			assertEquals("quiet:xyz", service.quiet("xyz"));
			assertEquals(before, out.toString());
		} finally {
			System.clearProperty("log.service.open");
			logger.removeAppender(appender);
		}
	}

	@Test
	public void sessionAttributeAspectFillsParameterAndStoresResult() {
		SimpleSession shiroSession = new SimpleSession();
		shiroSession.setId("aspect-session");
		// The Shiro session needs an id set. The userName attribute set next is the value that
		// hello must receive.
		FrameworkSession session = new FrameworkSessionImpl(shiroSession, null, "bob");
		session.setAttribute("userName", "bob");
		CurrentSessionStoreFactory.getCurrentSessionStore().setCurrentSession(session);
		try {
			// The argument passed here is discarded. The aspect fills the parameter from the
			// session's userName attribute instead.
			assertEquals("hello bob", service.hello("mallory"));
			assertEquals("hi ann", service.greeting("ann"));
			// greeting's return value was written into the session under the annotation's key.
			assertEquals("hi ann", session.getAttribute("greeting"));
		} finally {
			// Clears the thread's current session so later tests on this thread start without one.
			CurrentSessionStoreFactory.getCurrentSessionStore().removeCurrentSession();
		}
	}

	@Test
	public void serviceValidateAspectTurnsViolationsIntoServiceException() throws Exception {
		// Valid arguments pass through unchanged, and rename returns its first argument.
		assertEquals("ann", service.rename("ann", "a"));
		try {
			service.rename(null, "a");
			fail();
		} catch (ServiceException e) {
			// The message "1001|name required" splits at the bar into error code 1001 and the text
			// "name required".
			assertEquals(1001, e.getErrorCode());
			assertEquals("name required", e.getErrorMsg());
		}
		try {
			service.rename("ann", "toolong");
			fail();
		} catch (ServiceException e) {
			// a message without "code|" gives code 1 and names the parameter
			assertEquals(1, e.getErrorCode());
			assertTrue(e.getErrorMsg(), e.getErrorMsg().contains("too long"));
			assertFalse(e.getErrorMsg().startsWith("too long"));
		}
	}
}
