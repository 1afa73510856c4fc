/*
 * Runs the webapp of src/main/webapp in an embedded Tomcat on a free port, with the Ignite message
 * provider and the interceptor below named by system properties, and talks to /ws through Client.
 * start also takes the DispatcherServlet's Spring context from the servlet context, so tests can
 * send messages and look up beans in the running application. The tests cover subscribe and
 * unsubscribe with optional gzip data, touch and the server's session map, and callservice
 * requests answered by EchoController. Client puts every text frame into one queue, and call sends
 * a request and takes the next frame as its reply.
 */
package com.dev.framework.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dev.framework.core.bean.ResponseResult;
import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.core.json.FrameworkJsonService;
import com.dev.framework.service.interceptor.WebSocketSubscribeInterceptor;
import com.dev.framework.service.systemService.FrameworkMessageService;
import com.dev.framework.web.websocket.WsMessageService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.util.Base64Utils;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.FrameworkServlet;

import com.google.gson.Gson;

/**
 * The WebSocket endpoint /ws of the started web application (web.xml in an embedded Tomcat of this JVM),
 * messages over the Ignite node of this JVM, a Tomcat javax.websocket client.
 */
public class WebSocketJobTest {

	/** The interceptor message.topic.interceptor names: refuses topics starting with "forbidden". */
	@Named("wsTestTopicInterceptor")
	public static class TopicInterceptor implements WebSocketSubscribeInterceptor {
		/**
		 * Any topic name starting with "forbidden" is refused; the params are not looked at.
		 */
		@Override
		public boolean isTopicLegal(String name, String paramJson, Map<String, String> paramsMap) {
			return !name.startsWith("forbidden");
		}
	}

	/** A controller for callservice: echoes the token cookie and the parameters, or fails with a ServiceException. */
	@Controller
	public static class EchoController {
		@Inject
		private FrameworkJsonService json;

		@RequestMapping(value = "/ws-test/echo", produces = "application/json;charset=UTF-8")
		@ResponseBody
		public String echo(@CookieValue(value = "token", required = false) String token, @RequestParam("x") String x,
				@RequestParam("name") String name) throws ServiceException {
			// The name "fail" throws a ServiceException with code 7 and message "refused", which
			// the callservice test expects back as errorCode and errorMsg.
			if ("fail".equals(name)) {
				throw new ServiceException(7, "refused");
			}
			ResponseResult result = new ResponseResult();
			result.setErrorMsg("ok");
			// Joins the token cookie, x from the query and name, for example "tk42/1/n1".
			result.setData(token + "/" + x + "/" + name);
			return json.toJson(result);
		}
	}

	private static Tomcat tomcat;
	private static String url;
	private static ApplicationContext context;
	/**
	 * Gson reads JSON numbers into a Map as Double, hence values such as 200.0 and 4.0 in the
	 * assertions.
	 */
	private static final Gson GSON = new Gson();

	@BeforeClass
	public static void start() throws Exception {
		// Set before tomcat.start, so they are in place when the web application's context is
		// built.
		System.setProperty("message.provider", "ignite");
		System.setProperty("message.topic.interceptor", "wsTestTopicInterceptor");
		tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("ws-tomcat").toString());
		// Port 0 lets the system pick a free port, which is read back from the connector after
		// start.
		tomcat.setPort(0);
		// getConnector creates the default connector, which must exist before start.
		tomcat.getConnector();
		Context webapp = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
		tomcat.start();
		url = "ws://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/ws";
		// The DispatcherServlet named framework publishes its context under this attribute name.
		context = (ApplicationContext) webapp.getServletContext()
				.getAttribute(FrameworkServlet.SERVLET_CONTEXT_PREFIX + "framework");
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	public void subscribeReceivesTopicsGzippedOnRequestUntilUnsubscribed() throws Exception {
		String t1 = "ws1-" + UUID.randomUUID(), t2 = "ws2-" + UUID.randomUUID();
		Client client = new Client(null);
		// The topic value ends in a comma, yet t1's message is expected below, so such a value
		// still subscribes t1.
		assertEquals("订阅成功", client.call("{\"oper\":\"subscribe\",\"topic\":\"" + t1 + ",\"}").get("errorMsg"));
		// acceptEncoding gzip asks for t2's data to be sent compressed.
		client.call("{\"oper\":\"subscribe\",\"topic\":\"" + t2 + "\",\"params\":{\"acceptEncoding\":\"gzip\"}}");
		FrameworkMessageService messages = context.getBean(FrameworkMessageService.class);
		messages.send(t1, "m1");
		messages.send(t2, "m2");
		Map<String, String> got = new HashMap<String, String>();
		// The two pushes can arrive in either order, so they are keyed by topic.
		for (int i = 0; i < 2; i++) {
			Map<String, Object> m = client.next();
			assertEquals("subscribe", m.get("oper"));
			String data = (String) m.get("data");
			if ("gzip".equals(m.get("dataEncoding"))) {
				// Compressed data arrives as Base64 text of the gzip bytes; it is decoded, then
				// unzipped as UTF-8.
				data = IOUtils.toString(new GZIPInputStream(new ByteArrayInputStream(Base64Utils.decodeFromString(data))), "UTF-8");
			}
			// Values that came compressed get a marker, so "m2:gzip" checks both the text and the
			// encoding.
			got.put((String) m.get("topic"), data + (m.get("dataEncoding") == null ? "" : ":gzip"));
		}
		assertEquals("m1", got.get(t1));
		assertEquals("m2:gzip", got.get(t2));

		assertEquals("取消订阅成功", client.call("{\"oper\":\"unsubscribe\",\"topic\":\"" + t1 + "\"}").get("errorMsg"));
		messages.send(t1, "m3");
		messages.send(t2, "m4");
		// After t1 is unsubscribed, the next frame must be t2's m4, and no frame from t1 may
		// follow within a second.
		assertEquals(t2, client.next().get("topic"));
		assertNull("nothing more from " + t1, client.queue.poll(1, TimeUnit.SECONDS));

		// TopicInterceptor refuses this name: errorCode is 4 while the header code stays 200.
		Map<String, Object> refused = client.call("{\"oper\":\"subscribe\",\"topic\":\"forbidden-" + t1 + "\"}");
		assertEquals(4.0, refused.get("errorCode"));
		assertEquals(200.0, refused.get("headerErrorCode"));
		client.session.close();
	}

	@Test
	public void touchKeepsTheConnectionSilentlyAndCloseDropsTheSession() throws Exception {
		// The count is read from the server's static session map, both before the connection and
		// after it.
		int before = sessions().size();
		Client client = new Client(null);
		client.session.getBasicRemote().sendText("{\"oper\":\"touch\"}");
		// touch sends no reply, so any frame arriving within a second fails here.
		assertNull("touch has no reply", client.queue.poll(1, TimeUnit.SECONDS));
		assertEquals(0.0, client.call("{\"oper\":\"subscribe\",\"topic\":\"ws3-" + UUID.randomUUID() + "\"}").get("errorCode"));
		// After the subscribe, the map holds one more entry than before.
		assertEquals(before + 1, sessions().size());
		client.session.close();
		// Removal after close is not immediate, so the size is polled for up to 5 seconds.
		long end = System.currentTimeMillis() + 5000;
		while (sessions().size() > before && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(before, sessions().size());
	}

	@Test
	public void callServiceAnswersWithTheControllersBodyAndErrors() throws Exception {
		// The cookie header reaches the controller, and its token comes back at the front of data.
		Client client = new Client("token=tk42; other=zz");
		// x comes from the url query and name from params; the reply echoes requestId and carries
		// the controller's errorMsg and data.
		Map<String, Object> ok = client.call("{\"oper\":\"callservice\",\"url\":\"/ws-test/echo?x=1\",\"method\":\"GET\","
				+ "\"params\":{\"name\":\"n1\"},\"requestId\":\"r1\"}");
		assertEquals(Arrays.asList("callservice", "r1", 200.0, 0.0, "ok", "tk42/1/n1"), Arrays.asList(ok.get("oper"),
				ok.get("requestId"), ok.get("headerErrorCode"), ok.get("errorCode"), ok.get("errorMsg"), ok.get("data")));

		// The POST with name "fail" still gets header code 200, and the ServiceException's code
		// and message come back as errorCode and errorMsg.
		Map<String, Object> failed = client.call("{\"oper\":\"callservice\",\"url\":\"/ws-test/echo?x=1\",\"method\":\"POST\","
				+ "\"params\":{\"name\":\"fail\"},\"requestId\":\"r2\"}");
		assertEquals(Arrays.asList("r2", 200.0, 7.0, "refused"), Arrays.asList(failed.get("requestId"),
				failed.get("headerErrorCode"), failed.get("errorCode"), failed.get("errorMsg")));

		// With no params, both request parameters come from the url query.
		Map<String, Object> noParams = client.call("{\"oper\":\"callservice\",\"url\":\"/ws-test/echo?x=2&name=q\",\"method\":\"GET\",\"requestId\":\"r3\"}");
		assertEquals(Arrays.asList("r3", 200.0, "tk42/2/q"), Arrays.asList(noParams.get("requestId"),
				noParams.get("headerErrorCode"), noParams.get("data")));

		// A url that no controller maps is answered with header code 110, still tagged with its
		// requestId.
		Map<String, Object> unknown = client.call("{\"oper\":\"callservice\",\"url\":\"/ws-test/nosuch\",\"method\":\"GET\",\"params\":{},\"requestId\":\"r4\"}");
		assertEquals(Arrays.asList("r4", 110.0), Arrays.asList(unknown.get("requestId"), unknown.get("headerErrorCode")));
		client.session.close();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, ?> sessions() throws Exception {
		// sessionMap is static, hence get(null).
		Field field = WsMessageService.class.getDeclaredField("sessionMap");
		field.setAccessible(true);
		return (Map<String, ?>) field.get(null);
	}

	/** A WebSocket client of /ws; what arrives goes to queue. */
	static class Client extends Endpoint {
		final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
		final Session session;

		/**
		 * When a cookie is given, it is added to the handshake request headers.
		 */
		Client(final String cookie) throws Exception {
			ClientEndpointConfig config = ClientEndpointConfig.Builder.create()
					.configurator(new ClientEndpointConfig.Configurator() {
						@Override
						public void beforeRequest(Map<String, List<String>> headers) {
							if (cookie != null) {
								headers.put("Cookie", Arrays.asList(cookie));
							}
						}
					}).build();
			// The Client itself is the endpoint, and onOpen registers the message handler on the
			// opened session.
			session = ContainerProvider.getWebSocketContainer().connectToServer(this, config, URI.create(url));
		}

		@Override
		public void onOpen(Session session, EndpointConfig config) {
			session.addMessageHandler(new MessageHandler.Whole<String>() {
				@Override
				public void onMessage(String message) {
					// Every text frame, whether a reply or a push, goes into the one queue.
					queue.add(message);
				}
			});
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> next() throws InterruptedException {
			// Waits up to 20 seconds; a missing frame fails the assertion instead of returning
			// null.
			String message = queue.poll(20, TimeUnit.SECONDS);
			assertNotNull("no message in 20 s", message);
			return GSON.fromJson(message, Map.class);
		}

		Map<String, Object> call(String request) throws Exception {
			// The next frame is taken as the reply, so a push already waiting in the queue would
			// be taken in its place.
			session.getBasicRemote().sendText(request);
			return next();
		}
	}
}
