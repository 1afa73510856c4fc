package com.dev.framework.core.enums;

/**
 * Three session-mode constants, REMOTE, JWT and LOCAL, each exposing its lowercase string through
 * getStringValue.
 */
public enum ShiroSessionEnum {
	REMOTE("remote"), JWT("jwt"), LOCAL("local");
	private String stringValue;

	private ShiroSessionEnum(String stringValue) {
		this.stringValue = stringValue;
	}

	public String getStringValue() {
		return stringValue;
	}
}
