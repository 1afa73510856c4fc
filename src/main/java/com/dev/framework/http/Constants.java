/*
 * Central constants: the log tag, the local database name and version, the update package and
 * version file names, a date pattern, the preferences file name, keys for the server config
 * entries, and the names of the header and cookies that carry a request's status code, session
 * token and token expiry.
 */
package com.dev.framework.http;

import java.text.SimpleDateFormat;

public class Constants {
	/**********************************COMMON************************************/
	// LOG记录TAG
	public static final String LOG_TAG = "OrbisFramework";

	/**********************************COMMON- END************************************/

	// 数据库版本号
	public static final int DB_VERSION = 1;

	// 数据库名称
	public static final String DB_NAME = "orbis_edu_db";

	// 更新包名称
	public static final String APK_NAME = "OrbisMobileEdu.apk";

	// 版本文件名称
	public static final String VERSION_NAME = "version.txt";

	// 数据库时间格式
	public final static SimpleDateFormat DAO_TIME_FORMAT = new SimpleDateFormat(
			"yyyyMMdd HHmmss");

	// share preference 配置文件名
	public static final String SHARED_PREFERENCES_NAME = "orbis_edu_shared_pre";

	/**********************************系统配置数据键值- START************************************/
	// 应用服务器地址域
	public static final String REQUEST_DOMAIN = "domain";

	// 应用工程名
	public static final String REQUEST_PROJECT = "project";

	// 请求超时时间
	public static final String REQUEST_TIMEOUT = "timeout";

	// 安装版本包名
	public static final String PACKAGE_NAME = "package";
	/**********************************系统配置数据键值- OVER************************************/

	/**********************************基础常量KEY - START************************************/
	public static String ERROR_CODE = "error_code";

	/**
	 * Name of the cookie that carries the session id; SyncRemoteRequest sends it with requests and
	 * reads it back from responses.
	 */
	public static final String TOKEN = "token";

	/**
	 * Name of the response cookie whose value is read as a 14-digit yyyyMMddHHmmss session expiry.
	 */
	public static final String EXPIRE_TIME = "expire_time";
	/**********************************基础常量KEY - OVER************************************/
}
