package com.dev.framework.web.netty;

import com.dev.framework.web.util.SessionCookieUtils;

/**
 * Tells session token cookies from other cookies.
 */
public class TokenUtils {
	private TokenUtils() {
	}

	/**
	 * True when the cookie name (surrounding blanks ignored) is the session token cookie's.
	 */
	public static boolean isToken(String cookieName) {
		// A null name never matches; blanks around a name are trimmed before comparing.
		if (cookieName == null) {
			return false;
		}
		return SessionCookieUtils.getCookieTokenKey().equals(cookieName.trim());
	}
}
