package com.dev.framework.web.websocket;

/**
 * Answer to a "callservice" message; requestId echoes the request's so the client can match them.
 */
public class CallServiceResponseMessage extends ResponseMessage {
	/**
	 * Copied unchanged from the request, and null when the request carried none.
	 */
	private String requestId;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
}
