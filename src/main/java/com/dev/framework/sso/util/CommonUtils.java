/*
 * Shared SSO helpers. A singleton gives random salts and MD5 hex digests of joined strings, and
 * static methods format the current time and turn blank text into null. getEncrypt joins its
 * inputs in order before hashing, so {pwd, salt} and {salt, pwd} give different digests. A stored
 * password can only be matched by hashing in the same order with the same salt.
 */
package com.dev.framework.sso.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * SSO公共工具: 密码加盐MD5、时间格式化、空串处理
 */
public class CommonUtils {

	/** 日志时间格式; 前10位为日期(yyyy-MM-dd), 查询按substring(logTime,1,10)比较 */
	public static final String date_format = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Eagerly built single instance; the private constructor prevents others, so every getSalt
	 * call shares one SecureRandom.
	 */
	private static final CommonUtils INSTANCE = new CommonUtils();

	/**
	 * Lowercase digits, so digests and salts come out as lowercase hex.
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private final SecureRandom random = new SecureRandom();

	private CommonUtils() {
	}

	public static CommonUtils getInstance() {
		return INSTANCE;
	}

	/**
	 * 生成随机盐(16字节, 32位十六进制)
	 */
	public String getSalt() {
		// 16 random bytes become 32 hex characters, two per byte.
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return toHex(bytes);
	}

	/**
	 * 按顺序拼接参数(如 {密码, 盐})后取MD5, 返回32位小写十六进制; null按空串处理
	 */
	public String getEncrypt(String[] params) {
		// A null array or null element adds nothing, so {"abc", null} hashes the same as {"abc"},
		// and a null array hashes the empty string.
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (String param : params) {
				if (param != null) {
					sb.append(param);
				}
			}
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The text is encoded as UTF-8 first, so non-ASCII passwords hash the same whatever
			// the platform's default charset. The 16-byte digest is shown as 32 hex characters.
			return toHex(md.digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide MD5, so the checked exception is rethrown
			// unchecked.
			throw new IllegalStateException("MD5 not available", e);
		}
	}

	/**
	 * 按给定格式返回当前时间
	 */
	public static String getCurrTime(String fmt) {
		// A new SimpleDateFormat on each call, because one instance must not be shared across
		// threads. With date_format the result is 19 characters, the first 10 being the date.
		return new SimpleDateFormat(fmt).format(new Date());
	}

	/**
	 * 空白字符串转为null, 供"参数为null则不过滤"的查询使用
	 */
	public static String formatStrToNull(String str) {
		// StringUtils.isBlank treats null, "" and "  " alike, so all three give null; " a " is
		// returned as is, not trimmed.
		return StringUtils.isBlank(str) ? null : str;
	}

	private static String toHex(byte[] bytes) {
		// Output is twice the input length, high nibble first.
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The shift of a negative byte keeps its sign bits, and the 0x0f mask drops them. For
			// example, byte -1 (0xff) gives 'f' then 'f', not an out-of-range index.
			chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
			chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
		}
		return new String(chars);
	}
}
