/*
 * Stand-in for the outside notice APIs that 002's notice services call, none of which is reachable here:
 *   - the JPush v3 push API, POST https://api.jpush.cn/v3/push (jpush-client 3.1.3, FrameworkPushServiceImpl):
 *     HTTP Basic auth appKey:masterSecret, a JSON payload (platform, audience, notification/message, options);
 *     answers {"sendno","msg_id"} with a msg_id taken from a counter, or {"error":{"code","message"}} with
 *     1001 (not POST), 1002 (missing field), 1003 (invalid value or JSON), 1004 (authentication failed);
 *   - the Taobao Open Platform SMS call alibaba.aliqin.fc.sms.num.send (TaoBaoShortMessageServiceImpl through
 *     stubs/com/taobao/api): a form POST to ReqUrl = http://host:port/router/rest, signed with
 *     upper-case hex MD5(secret + sorted name/value pairs + secret); answers the send response or an
 *     {"error_response":{code, msg[, sub_code, sub_msg]}} (25 bad sign, 29 bad app key, 40 missing argument,
 *     15 with isv.MOBILE_NUMBER_ILLEGAL or isv.INVALID_JSON_PARAM);
 *   - the Baidu API store SMS call (BaiduShortMessageServiceImpl): GET shortmessage.httpurl =
 *     http://host:port/kingtto_media/106sms/106sms?mobile=..&content=.. with the "apikey" header.
 * jpush-client 3.1.3 has its host fixed (PushClient.HOST_NAME_SSL) and connects through HttpURLConnection,
 * which follows the JVM's proxy settings, and it trusts any server certificate. So this server is also an
 * HTTPS proxy: with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port> a CONNECT to api.jpush.cn:443 is
 * answered here over TLS with a self-signed key made by the JDK's keytool at the first CONNECT.
 * Every call received is kept (getCalls()) and printed.
 * Start: java -cp <classes and libraries> notice.NoticeApiServer [port=8091] [jpushAppKey] [jpushMasterSecret]
 *        [smsApikey] [taobaoAppKey] [taobaoAppSecret]   (the credentials it accepts; defaults in main)
 */
package notice;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accepts sockets on one background thread and hands each to a pooled worker. The worker reads one
 * request unbuffered, opens a TLS tunnel for CONNECT, then routes by path to the JPush, Taobao or
 * Baidu checks. Each check returns a status and a JSON body, which answer records as a Call,
 * prints, and writes as a closing HTTP/1.1 response. One counter numbers the msg_id values, Taobao
 * models, request ids and Baidu task ids. The TLS context is built once, lazily, under the
 * instance lock.
 */
public class NoticeApiServer {

	private static final Log logger = LogFactory.getLog(NoticeApiServer.class);

	public static final String PUSH_PATH = "/v3/push";
	public static final String TAOBAO_PATH = "/router/rest";
	public static final String BAIDU_PATH = "/kingtto_media/106sms/106sms";
	private static final String SMS_METHOD = "alibaba.aliqin.fc.sms.num.send";
	private static final Pattern MOBILE = Pattern.compile("1\\d{10}");
	private static final long MSG_ID_BASE = 2000000000L;
	private static final char[] STORE_PASS = "standin".toCharArray();

	/**
	 * One call as it arrived: the API, the path, headers (lower-case names), parameters, body, and the status
	 * and body answered.
	 */
	public static class Call {
		public final String api;
		public final String path;
		public final Map<String, String> headers;
		public final Map<String, String> params;
		public final String body;
		public final int status;
		public final String answer;

		Call(String api, Request request, int status, String answer) {
			this.api = api;
			this.path = request.path;
			this.headers = request.headers;
			this.params = request.params;
			this.body = new String(request.body, StandardCharsets.UTF_8);
			this.status = status;
			this.answer = answer;
		}

		@Override
		public String toString() {
			return api + " " + path + " " + params + " " + body + " -> " + status + " " + answer;
		}
	}

	private final String jpushAppKey;
	private final String jpushMasterSecret;
	private final String smsApikey;
	private final String taobaoAppKey;
	private final String taobaoAppSecret;
	private final ServerSocket server;
	private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "notice-standin");
		t.setDaemon(true);
		return t;
	});
	private final AtomicLong counter = new AtomicLong();
	private final List<Call> calls = new CopyOnWriteArrayList<Call>();
	private SSLContext ssl;

	/** Binds 127.0.0.1:port (0 picks a free port) and starts answering. */
	public NoticeApiServer(int port, String jpushAppKey, String jpushMasterSecret, String smsApikey,
			String taobaoAppKey, String taobaoAppSecret) throws IOException {
		this.jpushAppKey = jpushAppKey;
		this.jpushMasterSecret = jpushMasterSecret;
		this.smsApikey = smsApikey;
		this.taobaoAppKey = taobaoAppKey;
		this.taobaoAppSecret = taobaoAppSecret;
		this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		workers.execute(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					workers.execute(() -> serve(socket));
				} catch (IOException e) {
					if (!server.isClosed()) {
						logger.warn("accept failed", e);
					}
				}
			}
		});
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public List<Call> getCalls() {
		return Collections.unmodifiableList(calls);
	}

	public void close() throws IOException {
		server.close();
		workers.shutdownNow();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(30000);
			Request request = Request.read(s.getInputStream());
			if (request == null) {
				return;
			}
			if ("CONNECT".equals(request.method)) {
				// proxy tunnel to api.jpush.cn:443: the TLS session ends here
				OutputStream out = s.getOutputStream();
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				try (SSLSocket tls = (SSLSocket) sslContext().getSocketFactory().createSocket(s,
						request.target.split(":")[0], getPort(), true)) {
					tls.setUseClientMode(false);
					Request inner = Request.read(tls.getInputStream());
					if (inner != null) {
						answer(inner, tls.getOutputStream());
					}
				}
				return;
			}
			answer(request, s.getOutputStream());
		} catch (Exception e) {
			logger.warn("stand-in call failed: " + e, e);
		}
	}

	private void answer(Request request, OutputStream out) throws IOException {
		String api;
		Object[] answer;
		if (PUSH_PATH.equals(request.path)) {
			api = "jpush";
			answer = push(request);
		} else if (TAOBAO_PATH.equals(request.path)) {
			api = "taobao";
			answer = taobao(request);
		} else if (BAIDU_PATH.equals(request.path)) {
			api = "baidu";
			answer = baidu(request);
		} else {
			api = "unknown";
			answer = new Object[] {404, new JSONObject().put("error", "no API at " + request.path)};
		}
		int status = (Integer) answer[0];
		Call call = new Call(api, request, status, answer[1].toString());
		calls.add(call);
		System.out.println("notice stand-in: " + call);
		byte[] body = answer[1].toString().getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n"
				+ "Content-Type: application/json;charset=utf-8\r\n"
				+ "Content-Length: " + body.length + "\r\n"
				+ "Connection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	// ---- JPush v3 push ----

	private Object[] push(Request request) {
		if (!"POST".equals(request.method)) {
			return pushError(405, 1001, "Only POST method is supported");
		}
		String expected = "Basic " + Base64.getEncoder().encodeToString(
				(jpushAppKey + ":" + jpushMasterSecret).getBytes(StandardCharsets.UTF_8));
		String auth = request.headers.get("authorization");
		if (auth == null || !expected.equals(auth.trim())) {
			return pushError(401, 1004, "Authen failed");
		}
		JSONObject payload;
		try {
			payload = new JSONObject(new String(request.body, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			return pushError(400, 1003, "payload is not a JSON object");
		}
		for (String field : new String[] {"platform", "audience"}) {
			if (!payload.has(field)) {
				return pushError(400, 1002, "Missing parameter: " + field);
			}
		}
		if (!payload.has("notification") && !payload.has("message")) {
			return pushError(400, 1002, "Missing parameter: notification or message");
		}
		Object platform = payload.get("platform");
		// Any non-empty array is accepted here, whatever its members; the JPush v3 API accepts
		// only its known platform names ("android", "ios", "winphone") in that array.
		if (!"all".equals(platform) && !(platform instanceof JSONArray && ((JSONArray) platform).length() > 0)) {
			return pushError(400, 1003, "Parameter value is invalid: platform");
		}
		if (!validAudience(payload.get("audience"))) {
			return pushError(400, 1003, "Parameter value is invalid: audience");
		}
		JSONObject notification = payload.optJSONObject("notification");
		if (payload.has("notification") && (notification == null || notification.length() == 0)) {
			return pushError(400, 1003, "Parameter value is invalid: notification");
		}
		JSONObject options = payload.optJSONObject("options");
		long sendno = options == null ? 0 : options.optLong("sendno", 0);
		JSONObject answer = new JSONObject();
		answer.put("sendno", String.valueOf(sendno));
		answer.put("msg_id", String.valueOf(MSG_ID_BASE + counter.incrementAndGet()));
		return new Object[] {200, answer};
	}

	private static boolean validAudience(Object audience) {
		if ("all".equals(audience)) {
			return true;
		}
		if (!(audience instanceof JSONObject) || ((JSONObject) audience).length() == 0) {
			return false;
		}
		JSONObject targets = (JSONObject) audience;
		for (String key : targets.keySet()) {
			JSONArray values = targets.optJSONArray(key);
			// Only tag, tag_and, alias and registration_id pass; the JPush v3 API also accepts
			// tag_not, which this stub rejects as an invalid audience.
			if (!(key.equals("tag") || key.equals("tag_and") || key.equals("alias") || key.equals("registration_id"))
					|| values == null || values.length() == 0) {
				return false;
			}
		}
		return true;
	}

	private static Object[] pushError(int status, int code, String message) {
		JSONObject error = new JSONObject().put("code", code).put("message", message);
		return new Object[] {status, new JSONObject().put("error", error)};
	}

	// ---- Taobao (TOP) SMS ----

	private Object[] taobao(Request request) {
		// Only method, app_key, sign and the SMS arguments are checked, and the sign is checked as
		// MD5 only. The real TOP gateway also requires and checks timestamp, v and sign_method,
		// and accepts HMAC signing, which this stub ignores.
		Map<String, String> p = request.params;
		String method = p.get("method");
		if (method == null) {
			return topError(21, "Missing method", null, null);
		}
		if (!SMS_METHOD.equals(method)) {
			return topError(22, "Invalid method", null, null);
		}
		if (p.get("app_key") == null) {
			return topError(28, "Missing app key", null, null);
		}
		if (!p.get("app_key").equals(taobaoAppKey)) {
			return topError(29, "Invalid app Key", null, null);
		}
		if (p.get("sign") == null) {
			return topError(26, "Missing signature", null, null);
		}
		if (!p.get("sign").equalsIgnoreCase(topSign(p, taobaoAppSecret))) {
			return topError(25, "Invalid signature", null, null);
		}
		for (String name : new String[] {"sms_type", "sms_free_sign_name", "rec_num", "sms_template_code"}) {
			if (p.get(name) == null || p.get(name).isEmpty()) {
				return topError(40, "Missing required arguments:" + name, null, null);
			}
		}
		if (!"normal".equals(p.get("sms_type"))) {
			return topError(41, "Invalid arguments:sms_type", null, null);
		}
		String[] numbers = p.get("rec_num").split(",");
		for (String number : numbers) {
			if (!MOBILE.matcher(number.trim()).matches()) {
				return topError(15, "Remote service error", "isv.MOBILE_NUMBER_ILLEGAL", "号码格式错误");
			}
		}
		String smsParam = p.get("sms_param");
		if (smsParam != null && !smsParam.isEmpty()) {
			try {
				new JSONObject(smsParam);
			} catch (JSONException e) {
				return topError(15, "Remote service error", "isv.INVALID_JSON_PARAM", "JSON参数不合法");
			}
		}
		long n = counter.incrementAndGet();
		JSONObject result = new JSONObject().put("err_code", "0").put("model", n + "^" + numbers.length)
				.put("success", true);
		JSONObject response = new JSONObject().put("result", result).put("request_id", requestId(n));
		return new Object[] {200, new JSONObject().put("alibaba_aliqin_fc_sms_num_send_response", response)};
	}

	private Object[] topError(int code, String msg, String subCode, String subMsg) {
		JSONObject error = new JSONObject().put("code", code).put("msg", msg)
				.put("request_id", requestId(counter.incrementAndGet()));
		if (subCode != null) {
			error.put("sub_code", subCode).put("sub_msg", subMsg);
		}
		return new Object[] {200, new JSONObject().put("error_response", error)};
	}

	private static String requestId(long n) {
		return Long.toString(n, 36) + "standin";
	}

	/** MD5(secret + name1 + value1 + ... + secret) over all parameters but sign, sorted by name, upper-case hex. */
	private static String topSign(Map<String, String> params, String secret) {
		StringBuilder sb = new StringBuilder(secret);
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			if (!"sign".equals(e.getKey())) {
				sb.append(e.getKey()).append(e.getValue());
			}
		}
		sb.append(secret);
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02X", b & 0xFF));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- Baidu API store SMS ----

	private Object[] baidu(Request request) {
		String apikey = request.headers.get("apikey");
		if (apikey == null || apikey.isEmpty()) {
			return new Object[] {401, new JSONObject().put("errNum", 300202).put("errMsg", "Missing apikey")};
		}
		if (!apikey.equals(smsApikey)) {
			return new Object[] {401, new JSONObject().put("errNum", 300203).put("errMsg", "Invalid apikey")};
		}
		String mobile = request.params.get("mobile");
		String content = request.params.get("content");
		if (mobile == null || mobile.isEmpty() || content == null || content.isEmpty()) {
			return new Object[] {200, baiduAnswer("Faild", "mobile and content are required", 0)};
		}
		String[] numbers = mobile.split(",");
		for (String number : numbers) {
			if (!MOBILE.matcher(number.trim()).matches()) {
				return new Object[] {200, baiduAnswer("Faild", "invalid mobile: " + number, 0)};
			}
		}
		return new Object[] {200, baiduAnswer("Success", "ok", numbers.length)};
	}

	private JSONObject baiduAnswer(String status, String message, int sent) {
		return new JSONObject().put("returnstatus", status).put("message", message)
				.put("taskID", String.valueOf(counter.incrementAndGet())).put("successCounts", String.valueOf(sent));
	}

	// ---- TLS key for the proxied api.jpush.cn ----

	private synchronized SSLContext sslContext() throws Exception {
		if (ssl == null) {
			File dir = Files.createTempDirectory("notice-standin").toFile();
			File store = new File(dir, "standin.p12");
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=api.jpush.cn", "-storetype", "PKCS12",
					"-keystore", store.getPath(), "-storepass", new String(STORE_PASS), "-keypass",
					new String(STORE_PASS)).redirectErrorStream(true).start();
			String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
			if (process.waitFor() != 0) {
				throw new IOException("keytool failed: " + output);
			}
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keyStore.load(in, STORE_PASS);
			}
			store.delete();
			dir.delete();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, STORE_PASS);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			ssl = context;
		}
		return ssl;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	// ---- HTTP/1.1 request (read unbuffered, so a CONNECT leaves the TLS bytes in the socket) ----

	static final class Request {
		String method;
		String target;
		String path;
		final Map<String, String> headers = new HashMap<String, String>();
		final Map<String, String> params = new LinkedHashMap<String, String>();
		byte[] body;

		static Request read(InputStream in) throws IOException {
			String line = readLine(in);
			if (line == null || line.isEmpty()) {
				return null;
			}
			String[] parts = line.split(" ");
			if (parts.length < 3) {
				throw new IOException("bad request line: " + line);
			}
			Request r = new Request();
			r.method = parts[0];
			r.target = parts[1];
			for (String h; (h = readLine(in)) != null && !h.isEmpty();) {
				int colon = h.indexOf(':');
				if (colon > 0) {
					r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
				}
			}
			// The body is read only by Content-Length, so a chunked request body is left unread
			// here, whereas an HTTP/1.1 server must accept chunked transfer coding.
			String length = r.headers.get("content-length");
			r.body = new byte[length == null ? 0 : Integer.parseInt(length)];
			new DataInputStream(in).readFully(r.body);
			String target = r.target;
			if (target.startsWith("http://") || target.startsWith("https://")) {
				// absolute form, as sent to a plain HTTP proxy
				int slash = target.indexOf('/', target.indexOf("//") + 2);
				target = slash < 0 ? "/" : target.substring(slash);
			}
			int q = target.indexOf('?');
			r.path = q < 0 ? target : target.substring(0, q);
			if (q >= 0) {
				parseForm(target.substring(q + 1), r.params);
			}
			String type = r.headers.get("content-type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
			}
			return r;
		}

		private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
			for (String pair : form.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}

		private static String readLine(InputStream in) throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1 && c != '\n') {
				if (c != '\r') {
					line.write(c);
				}
			}
			if (c == -1 && line.size() == 0) {
				return null;
			}
			return new String(line.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	public static void main(String[] args) throws Exception {
		List<String> a = new ArrayList<String>(java.util.Arrays.asList(args));
		String[] defaults = {"8091", "0123456789abcdef01234567", "76543210fedcba9876543210", "standin-apikey",
				"standin-appkey", "standin-secret"};
		while (a.size() < defaults.length) {
			a.add(defaults[a.size()]);
		}
		NoticeApiServer server = new NoticeApiServer(Integer.parseInt(a.get(0)), a.get(1), a.get(2), a.get(3),
				a.get(4), a.get(5));
		System.out.println("notice stand-in on 127.0.0.1:" + server.getPort() + " (jpush appKey " + a.get(1)
				+ ", masterSecret " + a.get(2) + "; baidu apikey " + a.get(3) + "; taobao AppKey " + a.get(4)
				+ ", AppSecret " + a.get(5) + ")");
		Thread.currentThread().join();
	}
}
