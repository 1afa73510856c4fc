package com.dev.framework.service.rpc;

import org.junit.BeforeClass;

/**
 * session.remote=jwt: a session lives only in the thread that holds it, so the provider's thread sees
 * the caller's session, and the caller the provider's changes, only through the cache entries
 * SessionFilter writes and removes.
 */
public class SessionFilterJwtJobTest extends SessionFilterJobs {

	@BeforeClass
	public static void settings() throws Exception {
		// Must be set before start() builds the context.
		System.setProperty("session.remote", "jwt");
		start();
	}
}
