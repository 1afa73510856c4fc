/*
 * A plain mutable holder with getters and setters. Until set, errorCode is 0, and errorMsg and
 * data are null.
 */
package com.dev.framework.core.bean;

/**
 * A controller's JSON answer: error code, message and data.
 */
public class ResponseResult {

	private int errorCode;

	private String errorMsg;

	private Object data;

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
}
