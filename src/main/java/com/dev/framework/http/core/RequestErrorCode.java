/*
 * Integer status codes shared by the request layer. 200 marks success in the error_code response
 * header and any other header value is treated as a failure; 103, 114, -1 and -2 are also raised
 * locally by SyncRemoteRequest.
 */
package com.dev.framework.http.core;

/**
 * 
 * RequestErrorCode
 * <p>
 * 错误代码
 */
public class RequestErrorCode {
	
	/**
	 * The only error_code header value that lets a request continue; anything else aborts it.
	 */
	public static final int ERROR_CODE_SUCCESS = 200;
	
	public static final int ERROR_CODE_NOT_LOGON = 100;
	
	public static final int ERROR_CODE_NO_ACCESS = 101;
	
	public static final int ERROR_CODE_VERSION = 102;
	
	public static final int ERROR_CODE_SESSION_INVALID = 103;

	public static final int ERROR_CODE_NO_SERVICE = 104;
	
	public static final int ERROR_CODE_INTERFACE = 105;
	
	public static final int ERROR_CODE_JSON = 106;
	
	public static final int ERROR_CODE_REQUEST = 107;
	
	public static final int ERROR_CODE_PARAM = 108;
	
	public static final int ERROR_CODE_PARAM_JSON = 109;
	
	public static final int ERROR_CODE_UNKNOWN = 110;
	
	public static final int ERROR_CODE_ID = 111;
	
	public static final int ERROR_CODE_DB = 112;
	
	public static final int ERROR_CODE_PARAM_VALID = 113;
	
	/**
	 * Raised locally when the connection attempt fails, before any header is read.
	 */
	public static final int ERROR_CODE_NO_NETWORK = 114;
	
	public static final int ERROR_CODE_BUSINESS_SUCCESS = 0;
	
	/**
	 * Local codes: -1 when the expiry cookie cannot be parsed, -2 when the response body cannot be
	 * parsed; remoteErrorProcess has no case for either, so they get its default message.
	 */
	public static final int ERROR_CODE_DATE_FORMAT_ERROR = -1;
	
	public static final int ERROR_CODE_DATA_TRANSFER_ERROR = -2;
}
