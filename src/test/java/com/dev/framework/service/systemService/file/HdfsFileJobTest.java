package com.dev.framework.service.systemService.file;

import org.junit.BeforeClass;

/** Files through Hadoop's FileSystem, on the local file system (hadoop/core-site.xml: fs.defaultFS file:///). */
public class HdfsFileJobTest extends FileServiceJobs {

	@BeforeClass
	public static void startHdfs() throws Exception {
		start("hdfs");
	}
}
