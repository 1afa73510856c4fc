package com.dev.framework.web.util;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.web.socket.WebSocketSession;

/**
 * Helpers for websocket/HTTP requests.
 */
public class HttpHelper {
	/**
	 * Order matters: the first header in this list that holds a usable address wins over the ones
	 * after it.
	 */
	private static final String[] IP_HEADERS = { "X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP", "WL-Proxy-Client-IP" };

	/**
	 * Static helpers only, so no instances.
	 */
	private HttpHelper() {
	}

	/**
	 * The client's address: the first address of the proxy headers of the handshake, else the
	 * remote address of the connection. Null when neither is known.
	 */
	public static String getRemoteIP(WebSocketSession session) {
		if (session == null) {
			return null;
		}
		HttpHeaders headers = session.getHandshakeHeaders();
		if (headers != null) {
			for (String name : IP_HEADERS) {
				List<String> values = headers.get(name);
				if (values == null) {
					continue;
				}
				for (String value : values) {
					if (value == null) {
						continue;
					}
					for (String ip : value.split(",")) {
						ip = ip.trim();
						if (ip.length() > 0 && !"unknown".equalsIgnoreCase(ip)) {
							return ip;
						}
					}
				}
			}
		}
		InetSocketAddress address = session.getRemoteAddress();
		if (address == null) {
			return null;
		}
		// An unresolved address has no InetAddress, so the host string is returned as given, with
		// no lookup.
		if (address.getAddress() != null) {
			return address.getAddress().getHostAddress();
		}
		return address.getHostString();
	}

	/**
	 * Parses a URI query ("a=1&b=x%20y") into a map of URL-decoded (UTF-8) names and values. A
	 * name without "=" maps to "". A null or empty query gives an empty map; for repeated names
	 * the first value is kept.
	 */
	public static Map<String, String> parseUriQuery(String query) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (query == null || query.length() == 0) {
			return result;
		}
		if (query.startsWith("?")) {
			query = query.substring(1);
		}
		// Empty pieces, as in "a=1&&b=2", are skipped. Only the first "=" splits, so "x=a=b" maps
		// x to "a=b".
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int idx = pair.indexOf('=');
			String name = idx < 0 ? pair : pair.substring(0, idx);
			String value = idx < 0 ? "" : pair.substring(idx + 1);
			name = decode(name);
			// Names are compared after decoding, so "a%20b" and "a b" count as the same name. A
			// name that decodes to "" is dropped.
			if (name.length() > 0 && !result.containsKey(name)) {
				result.put(name, decode(value));
			}
		}
		return result;
	}

	private static String decode(String s) {
		try {
			// URLDecoder also turns "+" into a space. UTF-8 is always supported, so the first
			// catch cannot be reached.
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		} catch (IllegalArgumentException e) {
			// malformed % escape: keep the text as it came
			return s;
		}
	}
}
