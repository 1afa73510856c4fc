/*
 * Boots the web application from src/main/webapp in an embedded Tomcat on a free port and drives
 * its WeChat endpoint over HTTP. The two nested @Named beans plug into the configured accounts:
 * the bridge adds an echo rule to each router, and the callback records in ACCESSED which account
 * was set up and whether it encrypts. Tests sign requests as WeChat does with sha1 and post XML
 * built by message. For the encrypted account they use WXBizMsgCrypt on the client side as well.
 * The last test builds a WxMpConfigFactory by hand to read a copied config file.
 */
package com.dev.framework.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dev.framework.extend.weixin.access.WxMpAccessCallback;
import com.dev.framework.core.configure.ConfigureProperties;
import com.dev.framework.extend.weixin.config.WxMpConfig;
import com.dev.framework.extend.weixin.config.WxMpConfigFactory;
import com.dev.framework.extend.weixin.router.WxMpRouterBridge;
import com.google.gson.Gson;
import com.qq.weixin.mp.aes.WXBizMsgCrypt;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Named;

import me.chanjar.weixin.common.api.WxConsts;
import me.chanjar.weixin.mp.api.WxMpConfigStorage;
import me.chanjar.weixin.mp.api.WxMpMessageRouter;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.WxMpXmlOutMessage;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The WeChat endpoint /weixin_mp/{appKey} of the started web application (web.xml in an embedded Tomcat),
 * with the accounts of src/test/resources/wxMpTest.json (wx.mp.config_file): "test" plain, "safe" encrypted.
 */
public class WxMpJobTest {

	/**
	 * Filled by RecordingCallback and read by a test; a copy-on-write list tolerates being written
	 * and read from different threads.
	 */
	static final List<String> ACCESSED = new CopyOnWriteArrayList<String>();

	/** The router bridge wxMpTest.json names: answers a text message with "echo:" and its content. */
	@Named("wxMpRouterBridge")
	public static class EchoBridge implements WxMpRouterBridge {
		@Override
		public void setRouterRule(WxMpMessageRouter router) {
			// async(false) runs the handler synchronously, so its reply goes back in the HTTP
			// answer; the reply swaps the message's to and from users.
			router.rule().async(false).msgType(WxConsts.XML_MSG_TEXT)
					.handler((message, context, service, sessions) -> WxMpXmlOutMessage.TEXT()
							.content("echo:" + message.getContent()).fromUser(message.getToUserName())
							.toUser(message.getFromUserName()).build())
					.end();
		}
	}

	/** The access callback wxMpTest.json names. */
	@Named("wxMpAccessCallback")
	public static class RecordingCallback implements WxMpAccessCallback {
		@Override
		public void callback(String appid, WxMpConfigStorage config, WxMpService wxMpService, WxMpMessageRouter router,
				WxMpConfig wxMsg) {
			// Records appid plus ":encrypt" or ":plain", which matches the strings the first test
			// looks for.
			ACCESSED.add(appid + (wxMsg.isEncrypt() ? ":encrypt" : ":plain"));
		}
	}

	private static Tomcat tomcat;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		// Must be set before Tomcat starts the application, because the accounts and their
		// callbacks are set up at start.
		System.setProperty("wx.mp.config_file", "wxMpTest.json");
		tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("wx-tomcat").toString());
		// Port 0 takes a free port; getConnector creates the connector, which must exist before
		// start for Tomcat to listen.
		tomcat.setPort(0);
		tomcat.getConnector();
		// An empty context path puts /weixin_mp/ right under the root. The webapp path is relative
		// to the working directory, so the test must run from the project root.
		tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
		tomcat.start();
		// getLocalPort gives the port actually bound, since 0 was requested.
		base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/weixin_mp/";
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	public void accessCallbackRunsAtStartForEachAccount() {
		assertTrue(ACCESSED.toString(), ACCESSED.containsAll(Arrays.asList("test:plain", "safe:encrypt")));
	}

	@Test
	public void handshakeEchoesOnlyWithAValidSignature() throws Exception {
		// The signature is left for last so that each call can end the query with a different one.
		String query = "timestamp=1700000000&nonce=n1&echostr=hello42&signature=";
		// With the right token the echostr comes back (trim ignores surrounding whitespace). With
		// another token the body is empty, and an unknown account gives 404, which call returns as
		// text.
		assertEquals("hello42", call("GET", "test?" + query + sha1("testToken", "1700000000", "n1"), null).trim());
		assertEquals("", call("GET", "test?" + query + sha1("otherToken", "1700000000", "n1"), null));
		assertEquals("404", call("GET", "nosuch?" + query + "x", null));
	}

	@Test
	public void plainTextMessageIsRoutedThroughTheBridge() throws Exception {
		// The reply's ToUserName is user1, the message's sender, which shows that the bridge
		// swapped the users.
		String reply = call("POST", "test?" + signed("testToken"), message(1, "hi"));
		assertTrue(reply, reply.contains("<Content><![CDATA[echo:hi]]></Content>"));
		assertTrue(reply, reply.contains("<ToUserName><![CDATA[user1]]></ToUserName>"));
	}

	@Test
	public void encryptedMessageGetsAnEncryptedReply() throws Exception {
		// The token, AES key and app id must match the "safe" account in wxMpTest.json so that
		// each side can decrypt the other's XML.
		WXBizMsgCrypt crypt = new WXBizMsgCrypt("safeToken", "ZYXWVUTSRQPONMLKJIHGFEDCBA9876543210zyxwvut",
				"wx1111111111111111");
		// encryptMsg wraps the message in an XML envelope with Encrypt and MsgSignature, signed
		// with the same timestamp and nonce that the query carries.
		String posted = crypt.encryptMsg(message(2, "secret"), "1700000000", "n1");
		String msgSignature = element(posted, "MsgSignature");
		String reply = call("POST", "safe?" + signed("safeToken") + "&msg_signature=" + msgSignature, posted);
		// The reply must be an encrypted envelope, with the echo text nowhere in the clear.
		assertTrue(reply, reply.contains("<Encrypt>") && !reply.contains("echo:"));
		// The server must sign its reply with the request's timestamp and nonce, since those are
		// the values passed here for checking.
		String plain = crypt.decryptMsg(element(reply, "MsgSignature"), "1700000000", "n1", reply);
		assertTrue(plain, plain.contains("<Content><![CDATA[echo:secret]]></Content>"));
		// a wrong msg_signature is not decrypted and gets no answer
		assertEquals("", call("POST", "safe?" + signed("safeToken") + "&msg_signature=bad", posted));
	}

	@Test
	public void accountsAreReadFromAConfigFileInAFolderWithASpace() throws Exception {
		// Copies the config next to the test resources into a folder whose name has a space, then
		// points wx.mp.config_file at it by a relative name.
		File copy = new File(new File(WxMpJobTest.class.getResource("/wxMpTest.json").toURI()).getParentFile(), "wx mp/wxMpTest.json");
		copy.getParentFile().mkdirs();
		Files.copy(WxMpJobTest.class.getResourceAsStream("/wxMpTest.json"), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		WxMpConfigFactory factory = new WxMpConfigFactory();
		// The factory is built outside Spring, so its injected fields are set by reflection and
		// init is called the same way; the names must match its private members.
		ReflectionTestUtils.setField(factory, "config", new ConfigureProperties());
		ReflectionTestUtils.setField(factory, "gson", new Gson());
		ReflectionTestUtils.setField(factory, "application", new StaticApplicationContext());
		System.setProperty("wx.mp.config_file", "wx mp/wxMpTest.json");
		try {
			ReflectionTestUtils.invokeMethod(factory, "init");
		} finally {
			// Restored in finally so that a failing init does not leave other tests reading the
			// copied file.
			System.setProperty("wx.mp.config_file", "wxMpTest.json");
		}
		assertEquals("safeToken", factory.getWxMpConfigStorage("safe").getToken());
	}

	/**
	 * Appends System.nanoTime to the id so that no two posted messages share a MsgId, which the
	 * router could otherwise treat as a repeat.
	 */
	private static String message(long msgId, String content) {
		return "<xml><ToUserName><![CDATA[mp]]></ToUserName><FromUserName><![CDATA[user1]]></FromUserName>"
				+ "<CreateTime>1700000000</CreateTime><MsgType><![CDATA[text]]></MsgType>"
				+ "<Content><![CDATA[" + content + "]]></Content><MsgId>" + msgId + System.nanoTime()
				+ "</MsgId></xml>";
	}

	/**
	 * The query part that goes on every post: a fixed timestamp and nonce, signed with the
	 * account's token.
	 */
	private static String signed(String token) throws Exception {
		return "timestamp=1700000000&nonce=n1&signature=" + sha1(token, "1700000000", "n1");
	}

	private static String element(String xml, String name) {
		// The non-greedy group stops at the first closing CDATA; if the element is missing, the
		// test fails with the whole XML as its message.
		Matcher m = Pattern.compile("<" + name + "><!\\[CDATA\\[(.*?)]]></" + name + ">").matcher(xml);
		assertTrue(xml, m.find());
		return m.group(1);
	}

	/** WeChat's signature: SHA1 hex of the sorted, joined token, timestamp and nonce. */
	private static String sha1(String... parts) throws Exception {
		// Sorting is part of WeChat's scheme: for example, "testToken", "1700000000" and "n1" are
		// joined as "1700000000n1testToken" before hashing.
		Arrays.sort(parts);
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(StandardCharsets.UTF_8))) {
			// Masking keeps each byte in 0..255, so it prints as exactly two hex digits.
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}

	/** The answer's body, or its status when not 200. */
	private static String call(String method, String path, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			// as WeChat posts it (a form content type would let the parameter lookup consume the body)
			connection.setRequestProperty("Content-Type", "text/xml");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Any status other than 200 comes back as its number in text, for example "404", which
		// tests compare as a string.
		if (connection.getResponseCode() != 200) {
			return String.valueOf(connection.getResponseCode());
		}
		try (InputStream in = connection.getInputStream()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}
}
