package com.dev.framework.web.util;

/**
 * Names of the session cookies.
 */
public class SessionCookieUtils {
	/**
	 * Name of the cookie (or query parameter) carrying the session token; the HTTP client of
	 * com.dev.framework.http sends it as "token".
	 */
	public static final String COOKIE_TOKEN_KEY = "token";

	private SessionCookieUtils() {
	}

	/**
	 * Same value as COOKIE_TOKEN_KEY. WsCallServiceService reads the name through this method.
	 */
	public static String getCookieTokenKey() {
		return COOKIE_TOKEN_KEY;
	}
}
