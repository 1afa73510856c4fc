/*
 * Runs SimpleHttpRequest against a JDK HttpServer on a free local port. The /echo context answers
 * with the method, query and body, so each test can read back what the client sent. /download
 * serves a fixed byte array. The call helper fills in the URL and method, connects and returns the
 * answer text. One test uses a bare ServerSocket instead, to see whether the client closes the
 * connection after reading the answer.
 */
package com.dev.framework.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dev.framework.http.core.HttpMethod;
import com.dev.framework.http.io.SimpleHttpRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SimpleHttpRequestJobTest {

	private static HttpServer server;

	private static String base;

	/**
	 * The content served by /download and uploaded by the multipart test, compared byte for byte.
	 */
	private static final byte[] FILE = "file-content-0123456789".getBytes(StandardCharsets.UTF_8);

	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// answers "METHOD query|body" so each request can be checked
		server.createContext("/echo", exchange -> {
			String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
			// getQuery is null when there is no query, and that prints as "null"; the expected
			// POST, PUT and DELETE strings rely on this.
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

	/**
	 * Every request here goes to /echo; isConnect must be true after connect before getData is
	 * read.
	 */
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
			// POST and PUT send the string content as the body with no query, giving for example
			// "POST null|a=b".
			assertEquals(method.name() + " null|a=b", call(method, request));
		}
		// DELETE carries no body in HttpClient 4: its content is not sent
		SimpleHttpRequest delete = new SimpleHttpRequest();
		delete.setStringContent("a=b");
		assertEquals("DELETE null|", call(HttpMethod.DELETE, delete));
	}

	@Test
	public void nonStringParamsAreSentAsText() {
		SimpleHttpRequest get = new SimpleHttpRequest();
		get.addRequestParam("n", 5);
		// The integer 5 arrives as the text "5" in the query.
		assertEquals("GET n=5|", call(HttpMethod.GET, get));
		SimpleHttpRequest post = new SimpleHttpRequest();
		post.addRequestParam("n", 7);
		String answer = call(HttpMethod.POST, post);
		// The POST body must hold the part name n directly followed by the value 7.
		assertTrue(answer, answer.contains("name=\"n\"7"));
	}

	@Test
	public void readingTheAnswerClosesTheConnection() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Future<Integer> afterAnswer = Executors.newSingleThreadExecutor().submit(() -> {
				try (Socket s = listener.accept()) {
					s.setSoTimeout(5000);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					// Reads request lines up to the blank line that ends the headers.
					while (!in.readLine().isEmpty()) {
					}
					// Content-Length 2 tells the client that the whole body is "ok".
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.UTF_8));
					// read returns -1 once the client closes its end. The 5 second timeout makes a
					// connection that is left open fail the test instead of hanging it.
					return in.read();
				}
			});
			SimpleHttpRequest request = new SimpleHttpRequest();
			request.setUrl("http://127.0.0.1:" + listener.getLocalPort() + "/");
			request.connect();
			assertEquals("ok", request.getData().toString());
			assertEquals("the client closed the connection", -1, (int) afterAnswer.get());
		}
	}

	@Test
	public void multipartUploadAndDownload() throws Exception {
		SimpleHttpRequest upload = new SimpleHttpRequest();
		upload.addRequestParam("name", "report");
		// An InputStream parameter becomes a file part of the multipart body.
		upload.addRequestParam("file", new ByteArrayInputStream(FILE));
		String answer = call(HttpMethod.POST, upload);
		assertTrue(answer, answer.contains("name=\"name\"") && answer.contains("report"));
		assertTrue(answer, answer.contains("name=\"file\"") && answer.contains("file-content-0123456789"));

		File target = File.createTempFile("download", ".bin");
		SimpleHttpRequest download = new SimpleHttpRequest();
		download.setUrl(base + "/download");
		// After connect, downloadFile must return true and the file must hold exactly FILE.
		download.setDownloadFile(target);
		download.connect();
		assertTrue(download.downloadFile());
		assertArrayEquals(FILE, Files.readAllBytes(target.toPath()));
		target.delete();
	}
}
