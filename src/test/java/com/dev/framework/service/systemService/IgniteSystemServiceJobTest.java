package com.dev.framework.service.systemService;

import org.junit.BeforeClass;

/** Cache, lock and counter on the Ignite node of this JVM (the global services fall back to the in-JVM ones). */
public class IgniteSystemServiceJobTest extends SystemServiceJobs {

	@BeforeClass
	public static void startIgnite() {
		increments = 5000;
		start("ignite", "ignite", "ignite");
	}

	@Override
	protected boolean testGlobals() {
		return false;
	}
}
