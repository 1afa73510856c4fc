/*
 * Runs one file job for the provider that a subclass passes to start(), which sets
 * fileservice.type and a fixed fileservice.httpurl before building the context. The job uploads
 * two UTF-8 parts in turn, appends, checks the download byte for byte and the URL built from the
 * base, then deletes and checks the file is gone. The helpers read, concat and gone are shared
 * with subclasses; read closes the stream it drains.
 */
package com.dev.framework.service.systemService.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.service.systemService.FrameworkFileService;
import com.dev.framework.test.Contexts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The file service job, run by one subclass per provider (fileservice.type), each in its own JVM, on
 * the shipped fileservice.basepath.
 */
public abstract class FileServiceJobs {

	/**
	 * A fixed base lets the expected getFileUrl result be built in the test.
	 */
	protected static final String HTTP_URL = "http://files.test";

	protected static XmlWebApplicationContext context;

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own id.
	 */
	protected final String id = UUID.randomUUID().toString().substring(0, 8);

	protected static void start(String provider) throws IOException {
		System.setProperty("fileservice.type", provider);
		System.setProperty("fileservice.httpurl", HTTP_URL);
		context = Contexts.start();
	}

	@AfterClass
	public static void stop() {
		if (context != null) {
			context.close();
			// Cleared so a later stop call finds nothing to close.
			context = null;
		}
	}

	protected static FrameworkFileService files() {
		return context.getBean(FrameworkFileService.class);
	}

	@Test
	public void uploadDownloadAppendUrlAndDelete() throws Exception {
		FrameworkFileService files = files();
		byte[] first = ("first part " + id + "\n").getBytes(StandardCharsets.UTF_8);
		// The é and the CJK character are multi-byte in UTF-8, so the byte comparison shows that
		// append keeps non-ASCII content whole.
		byte[] second = "second part \u00e9\u4e2d".getBytes(StandardCharsets.UTF_8);
		String fileId = files.uploadFile(new ByteArrayInputStream(first), "txt");
		assertTrue(fileId, fileId.endsWith(".txt"));
		assertArrayEquals(first, read(files.downloadFile(fileId)));

		files.appendFile(fileId, new ByteArrayInputStream(second));
		assertArrayEquals(concat(first, second), read(files.downloadFile(fileId)));

		assertEquals(HTTP_URL + (fileId.startsWith("/") ? "" : "/") + fileId, files.getFileUrl(fileId));

		files.deleteFile(fileId);
		assertTrue(gone(files, fileId));
	}

	/** A deleted file downloads as null (fastdfs) or fails (local, hdfs). */
	protected static boolean gone(FrameworkFileService files, String fileId) throws IOException {
		try {
			InputStream in = files.downloadFile(fileId);
			if (in == null) {
				return true;
			}
			// A stream means the file still exists; it is closed before reporting false.
			// Exceptions other than ServiceException propagate.
			in.close();
			return false;
		} catch (ServiceException e) {
			return true;
		}
	}

	protected static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[8192];
			int n;
			// InputStream.read returns -1 at end of stream, which ends the loop. The finally block
			// closes the stream even if a read throws.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	protected static byte[] concat(byte[] a, byte[] b) {
		// For example, 3 and 2 bytes give 5, with b copied from index 3.
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
