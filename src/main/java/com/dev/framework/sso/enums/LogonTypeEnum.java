/*
 * Login log types, each carrying its stored code and a readable text. The codes are strings, not
 * ordinals, so reordering the constants does not change stored data.
 */
package com.dev.framework.sso.enums;

/**
 * 登录日志类型, 存于t_logon_log.log_type, 文字说明写入remark
 */
public enum LogonTypeEnum {

	/** 登录成功 */
	LOGON("0", "登录成功"),
	/** 登录失败 */
	LOGERROR("1", "登录失败");

	private final String value;

	private final String text;

	private LogonTypeEnum(String value, String text) {
		this.value = value;
		this.text = text;
	}

	public String getValue() {
		return value;
	}

	public String getText() {
		return text;
	}
}
