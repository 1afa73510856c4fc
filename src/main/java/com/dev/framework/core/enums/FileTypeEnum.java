/*
 * Two constants, PRIVATE and PUBLIC, each holding the lowercase string that getStringValue
 * returns.
 */
package com.dev.framework.core.enums;

public enum FileTypeEnum {
	PRIVATE("private"), PUBLIC("public");
	private String stringValue;

	private FileTypeEnum(String stringValue) {
		this.stringValue = stringValue;
	}

	public String getStringValue() {
		return stringValue;
	}
}
