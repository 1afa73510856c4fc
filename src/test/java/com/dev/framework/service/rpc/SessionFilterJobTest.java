package com.dev.framework.service.rpc;

import org.junit.BeforeClass;

/** Sessions in the JVM's shared store (session.remote=local). */
public class SessionFilterJobTest extends SessionFilterJobs {

	@BeforeClass
	public static void settings() throws Exception {
		// Must be set before start() builds the context.
		System.setProperty("session.remote", "local");
		start();
	}
}
