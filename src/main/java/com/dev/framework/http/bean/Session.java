package com.dev.framework.http.bean;

import java.util.Date;

/**
 * Logon session of the client: the token cookie's value and domain, and the expiry read from the
 * expire_time cookie.
 */
public class Session {
	/**
	 * A null or empty id means no logon, and requests then carry no token cookie.
	 */
	private String sessionId;

	private String domain;

	/**
	 * When an id is present, a null expiry counts as expired.
	 */
	private Date expireDate;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public Date getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}
}
