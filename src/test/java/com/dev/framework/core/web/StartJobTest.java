/*
 * Starts WebApplication in a child JVM with this JVM's flags and classpath and a free port. It
 * waits until an HTTP request to "/" gets a response with a Date header, then stops the child. It
 * does this twice on the same port and writes each run's output to target/start-N.log.
 */
package com.dev.framework.core.web;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Starts the program as the README's start command does (a JVM running WebApplication), twice.
 */
public class StartJobTest {

	@Test
	public void startsAnswersStopsAndStartsAgain() throws Exception {
		int port;
		// Port 0 lets the OS choose a free port; the socket closes before the child starts so that
		// the child can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		for (int run = 0; run < 2; run++) {
			List<String> command = new ArrayList<String>();
			command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
			command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
			command.add("-Dserver.port=" + port);
			command.add("-cp");
			command.add(System.getProperty("java.class.path"));
			command.add(WebApplication.class.getName());
			Process process = new ProcessBuilder(command).redirectErrorStream(true)
					.redirectOutput(new File("target/start-" + run + ".log")).start();
			try {
				assertTrue("run " + run + " answers", answers(port, process));
			} finally {
				// The child must be fully ended before the second run binds the same port.
				process.destroy();
				process.waitFor();
			}
		}
	}

	private boolean answers(int port, Process process) throws InterruptedException {
		// Waits up to 120 s, and stops early with false if the child exits.
		long deadline = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < deadline && process.isAlive()) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
				connection.setConnectTimeout(1000);
				// Any status code counts as an answer; getResponseCode returns -1 for a reply that
				// is not valid HTTP, and the Date header must also be present.
				if (connection.getResponseCode() > 0 && connection.getHeaderField("Date") != null) {
					return true;
				}
			} catch (Exception e) {
				// Refused or failed connections while the server starts are retried every 500 ms.
				Thread.sleep(500);
			}
		}
		return false;
	}
}
