package com.dev.framework.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dev.framework.http.core.HttpMethod;
import com.dev.framework.http.io.SimpleHttpRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SimpleHttpRequestJobTest {

	private static HttpServer server;

	private static String base;

	private static final byte[] FILE = "file-content-0123456789".getBytes(StandardCharsets.UTF_8);

	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// answers "METHOD query|body" so each request can be checked
		server.createContext("/echo", exchange -> {
			String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
			byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + "|" + body)
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.createContext("/download", exchange -> {
			exchange.sendResponseHeaders(200, FILE.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(FILE);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private String call(HttpMethod method, SimpleHttpRequest request) {
		request.setUrl(base + "/echo");
		request.setHttpMethod(method);
		request.connect();
		assertTrue(request.isConnect());
		return request.getData().toString();
	}

	@Test
	public void getPostPutAndDelete() {
		SimpleHttpRequest get = new SimpleHttpRequest();
		get.addRequestParam("q", "1");
		assertEquals("GET q=1|", call(HttpMethod.GET, get));
		for (HttpMethod method : new HttpMethod[] { HttpMethod.POST, HttpMethod.PUT }) {
			SimpleHttpRequest request = new SimpleHttpRequest();
			request.setStringContent("a=b");
			assertEquals(method.name() + " null|a=b", call(method, request));
		}
		// DELETE carries no body in HttpClient 4: its content is not sent
		SimpleHttpRequest delete = new SimpleHttpRequest();
		delete.setStringContent("a=b");
		assertEquals("DELETE null|", call(HttpMethod.DELETE, delete));
	}

	@Test
	public void multipartUploadAndDownload() throws Exception {
		SimpleHttpRequest upload = new SimpleHttpRequest();
		upload.addRequestParam("name", "report");
		upload.addRequestParam("file", new ByteArrayInputStream(FILE));
		String answer = call(HttpMethod.POST, upload);
		assertTrue(answer, answer.contains("name=\"name\"") && answer.contains("report"));
		assertTrue(answer, answer.contains("name=\"file\"") && answer.contains("file-content-0123456789"));

		File target = File.createTempFile("download", ".bin");
		SimpleHttpRequest download = new SimpleHttpRequest();
		download.setUrl(base + "/download");
		download.setDownloadFile(target);
		download.connect();
		assertTrue(download.downloadFile());
		assertArrayEquals(FILE, Files.readAllBytes(target.toPath()));
		target.delete();
	}
}
