/*
 * Starts a NoticeApiServer on a free port, points the application's short-message and push
 * settings at it through system properties, and then starts the context once for all tests. Each
 * test calls a service bean and checks both its return value and what the server recorded:
 * headers, parameters, body and the server's own answer. The calls helper filters the recorded
 * calls by API name, and baiduCall polls them. Because the tests share one server, they tell their
 * calls apart by distinct mobile numbers or by counting the calls before sending.
 */
package com.dev.framework.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.extend.notice.service.FrameworkPushService;
import com.dev.framework.extend.notice.service.ShortMessageService;
import com.dev.framework.test.Contexts;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import notice.NoticeApiServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The SMS and push beans of the start against the notice stand-in (stubs/notice/NoticeApiServer). JPush's fixed
 * host is reached through the stand-in as the JVM's HTTPS proxy.
 */
public class NoticeJobTest {

	/**
	 * Key and secret the server accepts for push; the same pair goes into the jpush properties, so
	 * a changed secret gets refused.
	 */
	private static final String JPUSH_KEY = "0123456789abcdef01234567";
	private static final String JPUSH_SECRET = "76543210fedcba9876543210";

	private static NoticeApiServer standIn;
	private static XmlWebApplicationContext context;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the server take a free port, which getPort reads back for every URL and for
		// the proxy port.
		standIn = new NoticeApiServer(0, JPUSH_KEY, JPUSH_SECRET, "sms-key", "top-key", "top-secret");
		String host = "http://127.0.0.1:" + standIn.getPort();
		// Set before Contexts.start, so the context starts with these URLs and keys in place.
		System.setProperty("shortmessage.provider", "baidu");
		System.setProperty("shortmessage.httpurl", host + NoticeApiServer.BAIDU_PATH);
		System.setProperty("shortmessage.apikey", "sms-key");
		System.setProperty("ReqUrl", host + NoticeApiServer.TAOBAO_PATH);
		System.setProperty("AppKey", "top-key");
		System.setProperty("AppSecret", "top-secret");
		System.setProperty("jpush.appKey", JPUSH_KEY);
		System.setProperty("jpush.masterSecret", JPUSH_SECRET);
		System.setProperty("https.proxyHost", "127.0.0.1");
		// The proxy port is the server's own port, so one server answers both the plain SMS URLs
		// and the proxied push calls.
		System.setProperty("https.proxyPort", String.valueOf(standIn.getPort()));
		context = Contexts.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Closed in reverse order of start.
		context.close();
		standIn.close();
	}

	@Test
	public void baiduSendsTheMessageWithTheApikey() throws Exception {
		ShortMessageService sms = context.getBean("shortMessageService", ShortMessageService.class);
		assertTrue(sms.sendShortMessage("13800138000", "code1234"));
		// Looked up by mobile number rather than by position, since the other Baidu test records
		// calls on the same server.
		NoticeApiServer.Call call = baiduCall("13800138000");
		assertEquals("sms-key", call.headers.get("apikey"));
		assertEquals("13800138000", call.params.get("mobile"));
		assertEquals("code1234", call.params.get("content"));
		assertEquals("Success", new JSONObject(call.answer).getString("returnstatus"));
	}

	@Test
	public void baiduSendsSpacesAmpersandsAndNonAsciiTextWhole() throws Exception {
		// Spaces, an ampersand, a percent sign, a plus and non-ASCII characters all need encoding
		// on the way; the server must read back exactly this text.
		String text = "code 12&34 \u9a8c\u8bc1\u7801 50% +1";
		assertTrue(context.getBean("shortMessageService", ShortMessageService.class).sendShortMessage("13800138021", text));
		assertEquals(text, baiduCall("13800138021").params.get("content"));
	}

	/**
	 * Polls up to 100 times, 100 ms apart (about ten seconds), for a recorded Baidu call with this
	 * mobile number, and returns the first match. The sleep comes first, so even a call that is
	 * already recorded costs 100 ms. When the tries run out, it fails with an AssertionError.
	 */
	private static NoticeApiServer.Call baiduCall(String mobile) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			for (NoticeApiServer.Call c : calls("baidu")) {
				if (mobile.equals(c.params.get("mobile"))) {
					return c;
				}
			}
		}
		throw new AssertionError("the stand-in got no message for " + mobile);
	}

	@Test
	public void taobaoSendsATemplateMessageAndReturnsItsResultCode() {
		ShortMessageService sms = context.getBean("sendSms", ShortMessageService.class);
		assertEquals("0", sms.sendSMS("13800138000", "Sign", "SMS_100", Collections.singletonMap("code", "4321")));
		// Index 0 assumes this is the only test that sends through the Taobao API; the refused
		// number below then becomes index 1.
		NoticeApiServer.Call call = calls("taobao").get(0);
		assertEquals("SMS_100", call.params.get("sms_template_code"));
		assertEquals("{\"code\":\"4321\"}", call.params.get("sms_param"));
		assertEquals("Sign", call.params.get("sms_free_sign_name"));
		// an error answer (the stand-in refuses the number) gives "1"
		assertEquals("1", sms.sendSMS("12345", "Sign", "SMS_100", null));
		assertTrue(calls("taobao").get(1).answer.contains("isv.MOBILE_NUMBER_ILLEGAL"));
	}

	@Test
	public void pushSendsAlertAndExtrasAndReturnsTheAnsweredMsgId() throws Exception {
		FrameworkPushService push = context.getBean(FrameworkPushService.class);
		// Counting the calls first lets the two pushes be picked out by position even when other
		// tests have pushed before.
		int before = calls("jpush").size();
		String toUser = push.sendPushToUser("reg-1", "hello", Collections.singletonMap("order", "7"));
		String toAll = push.sendPushToAllUser("to all", null);
		// subList throws if fewer than two calls followed, which also checks that both pushes
		// reached the server.
		List<NoticeApiServer.Call> sent = calls("jpush").subList(before, before + 2);
		assertEquals(new JSONObject(sent.get(0).answer).getString("msg_id"), toUser);
		assertEquals(new JSONObject(sent.get(1).answer).getString("msg_id"), toAll);
		assertNotEquals(toUser, toAll);
		JSONObject first = new JSONObject(sent.get(0).body);
		assertEquals("reg-1", first.getJSONObject("audience").getJSONArray("registration_id").getString(0));
		// The same alert and extras must appear in both the android and the ios notification
		// objects.
		for (String platform : new String[] {"android", "ios"}) {
			JSONObject n = first.getJSONObject("notification").getJSONObject(platform);
			assertEquals("hello", n.getString("alert"));
			assertEquals("7", n.getJSONObject("extras").getString("order"));
		}
		JSONObject second = new JSONObject(sent.get(1).body);
		// A push to all users sends its audience as the plain string "all" rather than as an
		// object.
		assertEquals("all", second.get("audience"));
		assertEquals("to all", second.getJSONObject("notification").getJSONObject("android").getString("alert"));
	}

	@Test
	public void refusedPushArrivesAsServiceExceptionWithTheApiCode() {
		// The secret is changed after the context has started, so the test expects the push
		// service to pick up the new value on this call. The finally block restores it for the
		// other tests that share the context.
		System.setProperty("jpush.masterSecret", "ffffffffffffffffffffffff");
		try {
			context.getBean(FrameworkPushService.class).sendPushToAllUser("x", null);
			fail("a push with a wrong master secret was taken");
		} catch (ServiceException e) {
			// The error code from the API's refusal is carried through as the exception's error
			// code.
			assertEquals(1004, e.getErrorCode());
		} finally {
			System.setProperty("jpush.masterSecret", JPUSH_SECRET);
		}
	}

	/**
	 * Filters the server's full call list by API name and keeps the calls in their order.
	 */
	private static List<NoticeApiServer.Call> calls(String api) {
		return standIn.getCalls().stream().filter(c -> c.api.equals(api)).collect(Collectors.toList());
	}
}
