package com.dev.framework.http.bean;

import com.google.gson.JsonElement;

/**
 * Framework envelope of a server answer: {"errorCode":..,"errorMsg":..,"data":..}. The data is
 * kept as a JSON tree and turned into the business type later (RequestBase.buildResponseData).
 */
public class ResponseResult {
	/**
	 * Set to ERROR_CODE_SUCCESS (200) when the body is empty; otherwise it is read from the JSON
	 * member.
	 */
	private int errorCode;

	private String errorMsg;

	/**
	 * Left null when the JSON has no data member.
	 */
	private JsonElement data;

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

	public JsonElement getData() {
		return data;
	}

	public void setData(JsonElement data) {
		this.data = data;
	}
}
