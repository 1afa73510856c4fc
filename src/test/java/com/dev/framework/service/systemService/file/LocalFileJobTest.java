package com.dev.framework.service.systemService.file;

import org.junit.BeforeClass;

/** Files on the local disk through Commons VFS (fileservice.type=local). */
public class LocalFileJobTest extends FileServiceJobs {

	@BeforeClass
	public static void startLocal() throws Exception {
		start("local");
	}
}
