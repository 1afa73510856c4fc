/*
 * Single-constant enum of hashing methods; getValue gives the text kept in the column.
 */
package com.dev.framework.sso.enums;

/**
 * 用户密码加密方式, 存于t_user.encrypt_type
 */
public enum EncryptEnum {

	/** MD5(密码+盐) */
	Encrypt_Md5("MD5");

	private final String value;

	private EncryptEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
