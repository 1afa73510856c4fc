/*
 * Starts an in-JVM FastDFS tracker and storage on ports chosen by the system, then writes a
 * temporary client settings file naming the tracker's port. Only after that does it start the
 * context with provider fastdfs, since the settings path must already be in the system property.
 * Both added jobs set fileservice.maxsize to 1024 and clear it in finally, so the other jobs run
 * without a limit. They check that exactly 1024 bytes upload, that 1025 bytes are refused for
 * upload and append, and that refused calls leave no temporary file and no open server connection.
 */
package com.dev.framework.service.systemService.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.service.systemService.FrameworkFileService;

import fastdfs.standin.FastdfsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Files on FastDFS through fastdfs-client-java: the tracker and storage are the stand-in of stubs/fastdfs,
 * started in this JVM on free ports; FastdfsFrameworkInit reads a client settings file naming its tracker.
 */
public class FastdfsFileJobTest extends FileServiceJobs {

	private static FastdfsServer server;

	@BeforeClass
	public static void startFastdfs() throws Exception {
		// Port 0 makes the server pick free ports; getTrackerPort reports the one it chose.
		server = new FastdfsServer(Files.createTempDirectory("fastdfs").toFile(), "127.0.0.1", 0, 0).start();
		File conf = File.createTempFile("fdfs_client", ".conf");
		Files.write(conf.toPath(), ("connect_timeout = 2\nnetwork_timeout = 30\ncharset = UTF-8\ntracker_server = 127.0.0.1:"
				+ server.getTrackerPort() + "\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty("fastdfs.client.config", conf.getAbsolutePath());
		start("fastdfs");
	}

	@AfterClass
	public static void stopFastdfs() throws Exception {
		// The context closes before the server, so the client is shut down while its server still
		// runs.
		stop();
		server.close();
	}

	@Test
	public void sizeLimitRefusesLargerUploadsAndAppends() throws Exception {
		FrameworkFileService files = files();
		System.setProperty("fileservice.maxsize", "1024");
		try {
			byte[] max = new byte[1024];
			Arrays.fill(max, (byte) 'a');
			// With a null extension the id must still start with the group and end in ".fdfs".
			String fileId = files.uploadFile(new ByteArrayInputStream(max), null);
			assertTrue(fileId, fileId.startsWith("group1/") && fileId.endsWith(".fdfs"));
			try {
				files.uploadFile(new ByteArrayInputStream(new byte[1025]), "bin");
				fail("1025 bytes over a limit of 1024 uploaded");
			} catch (ServiceException e) {
				// refused
			}
			try {
				files.appendFile(fileId, new ByteArrayInputStream(new byte[1025]));
				fail("1025 bytes over a limit of 1024 appended");
			} catch (ServiceException e) {
				// refused
			}
			// The refused append leaves the file as uploaded: the same 1024 'a' bytes.
			assertArrayEquals(max, read(files.downloadFile(fileId)));
			files.deleteFile(fileId);
		} finally {
			System.clearProperty("fileservice.maxsize");
		}
	}

	@Test
	public void refusedUploadsLeaveNoTempFileAndCallsCloseTheirConnections() throws Exception {
		FrameworkFileService files = files();
		// An extension made from the per-test id lets the temp-dir scan match only this run's
		// files.
		String ext = "t" + id.substring(0, 5);
		String fileId = files.uploadFile(new ByteArrayInputStream(new byte[10]), ext);
		System.setProperty("fileservice.maxsize", "1024");
		try {
			// The first pass tries an upload and the second an append to the existing file; both
			// must be refused.
			for (int i = 0; i < 2; i++) {
				try {
					if (i == 0) {
						files.uploadFile(new ByteArrayInputStream(new byte[1025]), ext);
					} else {
						files.appendFile(fileId, new ByteArrayInputStream(new byte[1025]));
					}
					fail("1025 bytes over a limit of 1024 taken");
				} catch (ServiceException e) {
					// No file in java.io.tmpdir may end in this extension, so a refused call must
					// remove any temporary copy it made.
					File[] left = new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.endsWith("." + ext));
					assertEquals(0, left.length);
				}
			}
		} finally {
			System.clearProperty("fileservice.maxsize");
		}
		// Download and delete run again without a limit, so their connections are also counted
		// below.
		read(files.downloadFile(fileId));
		files.deleteFile(fileId);
		// Server threads may end shortly after the calls return, so this polls every 100 ms for up
		// to 5 s before asserting zero.
		long end = System.currentTimeMillis() + 5000;
		while (connections() > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(0, connections());
	}

	/** Connections the stand-in serves (one thread each). */
	private static long connections() {
		// Counts live threads whose names match the server's tracker or storage naming with a
		// trailing number.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().matches("fastdfs-standin-(tracker|storage)-\\d+")).count();
	}
}
