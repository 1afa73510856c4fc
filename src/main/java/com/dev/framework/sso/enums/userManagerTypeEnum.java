/*
 * User types as string codes; compare stored data with getValue, because the constant names differ
 * from the stored text.
 */
package com.dev.framework.sso.enums;

/**
 * 用户类型, 存于t_user.type
 */
public enum userManagerTypeEnum {

	/** 普通用户 */
	USER_COMM("0"),
	/** 超级用户 */
	USER_SUPER("1");

	private final String value;

	private userManagerTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
