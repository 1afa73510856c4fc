package com.dev.framework.http.bean;

/**
 * Business answer of a remote call: the envelope's error code and message with the data converted
 * to the caller's type.
 */
public class ResponseData<T> {
	/**
	 * Business success is 0 (ERROR_CODE_BUSINESS_SUCCESS), which is distinct from the transport
	 * success code 200.
	 */
	private int errorCode;

	private String errorMsg;

	private T data;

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

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
