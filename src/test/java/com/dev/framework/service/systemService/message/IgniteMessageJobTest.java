package com.dev.framework.service.systemService.message;

import org.junit.BeforeClass;

/** Messages over the Ignite node of this JVM (message.provider=ignite). */
public class IgniteMessageJobTest extends MessageServiceJobs {

	@BeforeClass
	public static void startIgnite() {
		start("ignite");
	}
}
