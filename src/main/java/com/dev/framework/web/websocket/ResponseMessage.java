package com.dev.framework.web.websocket;

import com.dev.framework.http.core.RequestErrorCode;

/**
 * Message sent to a websocket client: the answer to an oper or a pushed topic message.
 * headerErrorCode plays the part of the HTTP error_code header (200 when the call went through),
 * errorCode/errorMsg are the business result. dataEncoding is "gzip" when data is Base64 of
 * gzipped text.
 */
public class ResponseMessage {
	private String oper;

	private String topic;

	/**
	 * Defaults to success, so subscribe and unsubscribe replies change it only on failure.
	 */
	private int headerErrorCode = RequestErrorCode.ERROR_CODE_SUCCESS;

	/**
	 * Zero unless set. Callservice copies it from the controller's JSON body.
	 */
	private int errorCode;

	private String errorMsg;

	/**
	 * Base64 text of gzipped bytes when dataEncoding is "gzip", otherwise the raw value.
	 */
	private Object data;

	/**
	 * Null when data is sent as is.
	 */
	private String dataEncoding;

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

	public int getHeaderErrorCode() {
		return headerErrorCode;
	}

	public void setHeaderErrorCode(int headerErrorCode) {
		this.headerErrorCode = headerErrorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getDataEncoding() {
		return dataEncoding;
	}

	public void setDataEncoding(String dataEncoding) {
		this.dataEncoding = dataEncoding;
	}
}
