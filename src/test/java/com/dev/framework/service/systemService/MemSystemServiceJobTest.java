package com.dev.framework.service.systemService;

import org.junit.BeforeClass;

/** Cache, lock and counter in this JVM; the global services on RedisMemoryServiceImpl and the local lock. */
public class MemSystemServiceJobTest extends SystemServiceJobs {

	@BeforeClass
	public static void startMem() {
		// enough threads' overlap to expose a counter that loses updates
		increments = 5000;
		start("mem", "mem", "mem");
	}

	@Override
	protected boolean testGlobals() {
		return true;
	}
}
