/*
 * User states as string codes. The stored value comes from getValue, never from the constant's
 * name or ordinal.
 */
package com.dev.framework.sso.enums;

/**
 * 用户状态, 存于t_user.user_state
 */
public enum UserStateEnum {

	/** 正常 */
	USER_STATE_NORML("0"),
	/** 注销(禁用) */
	USER_STATE_FORBID("1");

	private final String value;

	private UserStateEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
