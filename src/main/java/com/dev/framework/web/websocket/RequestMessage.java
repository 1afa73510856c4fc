package com.dev.framework.web.websocket;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A client's websocket message: subscribe/unsubscribe a comma separated topic list, "callservice"
 * (url, method, params and requestId of the controller call) or "touch".
 */
public class RequestMessage {
	/**
	 * Opers that subscribe topics; pushed messages come back with oper "subscribe".
	 */
	public static final List<String> OPER_SUBSCRIBE_LIST = Collections.unmodifiableList(Arrays.asList("subscribe"));

	/**
	 * Opers that cancel topic subscriptions.
	 */
	public static final List<String> OPER_UNSUBSCRIBE_LIST = Collections.unmodifiableList(Arrays.asList("unsubscribe"));

	private String oper;

	/**
	 * A comma separated list. One trailing comma is dropped, and an empty part such as the middle
	 * of "a,,b" is refused as an empty topic.
	 */
	private String topic;

	/**
	 * A path relative to the context path, or a full URL starting with "http".
	 */
	private String url;

	/**
	 * Set as is as the HTTP method of the dispatched request.
	 */
	private String method;

	/**
	 * For callservice these become request parameters ahead of the URL's own query. For subscribe,
	 * the acceptEncoding entry selects gzip for each topic.
	 */
	private Map<String, String> params;

	private String requestId;

	public String getOper() {
		return oper;
	}

	public void setOper(String oper) {
		this.oper = oper;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
}
