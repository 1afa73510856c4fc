/*
 * A field-only holder that mirrors a session's JSON, with getters and no setters, so a field-based
 * JSON reader fills it. The id is stored as a String and exposed as Serializable.
 */
package com.dev.framework.core.json;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * The JSON form of a Shiro SimpleSession, read before the session is rebuilt.
 */
public class TempSimpleSession {

	private String id;

	private Date startTimestamp;

	private Date stopTimestamp;

	private Date lastAccessTime;

	/**
	 * Keys absent from the JSON leave the primitives at 0 and false.
	 */
	private long timeout;

	private boolean expired;

	private String host;

	private Map<Object, Object> attributes;

	public Serializable getId() {
		return id;
	}

	public Date getStartTimestamp() {
		return startTimestamp;
	}

	public Date getStopTimestamp() {
		return stopTimestamp;
	}

	public Date getLastAccessTime() {
		return lastAccessTime;
	}

	public long getTimeout() {
		return timeout;
	}

	public boolean isExpired() {
		return expired;
	}

	public String getHost() {
		return host;
	}

	public Map<Object, Object> getAttributes() {
		return attributes;
	}
}
