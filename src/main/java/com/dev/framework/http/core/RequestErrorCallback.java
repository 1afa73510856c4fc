/*
 * Declares one no-argument hook per kind of framework-level failure, such as missing logon,
 * invalid session, missing rights, I/O, unsupported version, missing service or interface,
 * conversion and parameter errors, database connection and field validation; an implementer learns
 * only which failure occurred, not its details.
 */
package com.dev.framework.http.core;

/**
 * 
 * RequestErrorCallback
 * <p>
 * asynchronize framework internal error callback interface
 */
public interface RequestErrorCallback {
	public void notLogon();

	public void sessionInvalid();

	public void noRight();
	
	public void ioError();

	public void versionNotSupported();

	public void noService();

	public void noInterface();
	
	public void jsonConvertError();

	public void parameterCountError();

	public void parameterTypeError();

	public void json2JavaError();

	public void otherError();
	
	public void entityWithoutIdError();
	
	public void dbConnectionError();

	public void fieldValidationError();
	
}
