/*
 * Stand-in for the Taobao Open Platform (TOP) Java SDK, which no package registry serves.
 * Written from the public description of the TOP HTTP API (signed form POST, JSON answer).
 */
package com.taobao.api;

/**
 * Answer of a TOP call: the raw JSON body, and the fields of its error_response when the call
 * failed.
 */
public abstract class TaobaoResponse {
	private String body;
	private String errorCode;
	private String msg;
	private String subCode;
	private String subMsg;

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getSubCode() {
		return subCode;
	}

	public void setSubCode(String subCode) {
		this.subCode = subCode;
	}

	public String getSubMsg() {
		return subMsg;
	}

	public void setSubMsg(String subMsg) {
		this.subMsg = subMsg;
	}

	/**
	 * True when the answer carried neither an error code nor a sub code.
	 */
	public boolean isSuccess() {
		return (errorCode == null || errorCode.isEmpty()) && (subCode == null || subCode.isEmpty());
	}
}
