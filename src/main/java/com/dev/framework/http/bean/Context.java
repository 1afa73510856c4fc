package com.dev.framework.http.bean;

/**
 * Per-connection state of the HTTP client: the server settings and the current logon session
 * (kept by SessionDao).
 */
public class Context {
	/**
	 * Must be set before a SyncRemoteRequest is built, because its constructor reads the timeout.
	 */
	private Config config;

	private Session session;

	public Config getConfig() {
		return config;
	}

	public void setConfig(Config config) {
		this.config = config;
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}
}
