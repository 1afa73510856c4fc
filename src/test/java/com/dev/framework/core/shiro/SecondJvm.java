package com.dev.framework.core.shiro;

import com.dev.framework.core.cache.CacheNames;
import com.dev.framework.core.json.FrameworkJsonService;
import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.test.Contexts;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The second Spring context of the sharing jobs, in a JVM of its own: Shiro's security manager
 * (SecurityUtils), ApplicationUtils, IgniteContext's node and JwtSessionDao's session map are static,
 * so a second context in the test's JVM would share them with the first and prove nothing. The child
 * takes one command a line on stdin and answers with a line starting with "@@ ".
 */
public class SecondJvm implements AutoCloseable {

	private final Process process;
	private final BufferedReader out;
	private final PrintWriter in;
	private final File log;

	/** Starts the child with the same JVM flags and classpath and the given settings. */
	public SecondJvm(Map<String, String> settings) throws IOException {
		List<String> cmd = javaCommand();
		for (Map.Entry<String, String> e : settings.entrySet()) {
			cmd.add("-D" + e.getKey() + "=" + e.getValue());
		}
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(SecondJvm.class.getName());
		log = File.createTempFile("second-jvm", ".log");
		// stderr goes to a temp log, named in the error if the child ends. stdout stays free for
		// replies.
		process = new ProcessBuilder(cmd).redirectError(log).start();
		out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		in = new PrintWriter(process.getOutputStream(), true);
	}

	/** The java command of a child JVM with this JVM's flags (classpath and main class to follow). */
	static List<String> javaCommand() {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		// Copying the input arguments gives the child this JVM's memory settings, agents and
		// command-line -D properties.
		cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		return cmd;
	}

	/** Sends a command and returns the answer (the first reply waits for the child's context). */
	public String ask(String command) throws IOException {
		in.println(command);
		// Lines without "@@ " are skipped so context output on stdout is never taken for an
		// answer. A null line means the child's stdout closed.
		for (String line; (line = out.readLine()) != null;) {
			if (line.startsWith("@@ ")) {
				return line.substring(3);
			}
		}
		throw new IllegalStateException("second JVM ended, see " + log);
	}

	@Override
	public void close() throws Exception {
		try {
			// "quit" makes the child close its context and print "@@ bye". destroy and waitFor
			// still run if that fails.
			ask("quit");
		} finally {
			process.destroy();
			process.waitFor();
		}
	}

	public static void main(String[] args) throws Exception {
		XmlWebApplicationContext context = Contexts.start();
		Cache global = context.getBean(CacheManager.class).getCache(CacheNames.GLOBAL);
		FrameworkJsonService json = context.getBean(FrameworkJsonService.class);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			// A limit of 3 keeps spaces in the value: "put k from second" gives "from second" as
			// w[2].
			String[] w = line.split(" ", 3);
			String reply;
			try {
				if ("get".equals(w[0])) {
					Cache.ValueWrapper v = global.get(w[1]);
					// Values are answered as JSON, so the parent compares lists as text, e.g.
					// ["a","x"].
					reply = v == null ? "none" : json.toJson(v.get());
				} else if ("put".equals(w[0])) {
					global.put(w[1], w[2]);
					reply = "ok";
				} else if ("session".equals(w[0])) {
					FrameworkSession s = FrameworkSession.getSessionFromSessionId(w[1]);
					// The answer is "authenticated userId permissions", e.g. "true sh_x
					// [service:Sharedx.run]".
					reply = s == null ? "none"
							: s.isAuthenticated() + " " + s.getUserId() + " " + s.getAttribute("session_permission");
				} else if ("quit".equals(w[0])) {
					break;
				} else {
					// Any other command (the parent sends "ping") answers "ready". Commands are
					// read only after the context is up, so the first answer marks the child
					// started.
					reply = "ready";
				}
			} catch (Exception e) {
				// Failures are answered instead of ending the child, so the parent's assertion
				// shows them.
				reply = "error " + e;
			}
			System.out.println("@@ " + reply);
		}
		context.close();
		System.out.println("@@ bye");
		// System.exit ends the JVM even if threads remain after close.
		System.exit(0);
	}
}
