package com.dev.framework.core.enums;

/**
 * Four request-method constants, CREATE, GET, UPDATE and DELETE, each mapped to its lowercase
 * string through getStringValue.
 */
public enum RequestMethodEnum {
	CREATE("create"), GET("get"), UPDATE("update"), DELETE("delete");
	private String stringValue;

	private RequestMethodEnum(String stringValue) {
		this.stringValue = stringValue;
	}

	public String getStringValue() {
		return stringValue;
	}
}
