/*
 * Saves login log rows and reads them back: every row, rows filtered by time range and login id,
 * or an account's latest successful login.
 */
package com.dev.framework.sso.service;

import com.dev.framework.core.annotation.Gateway;
import com.dev.framework.sso.entity.LogonLog;

import java.util.List;

/**
 * 登录日志
 */
@Gateway
public interface LogonLogService {

	public LogonLog save(LogonLog logonLog);

	public List<LogonLog> queryAll();

	/**
	 * Time bounds arrive as strings, and the login id is a plain text filter.
	 */
	public List<LogonLog> queryByCondition(String startTime, String endTime, String loginId);

	/**
	 * 该账号最近一次成功登录的日志, 没有时为null
	 */
	public LogonLog getFirstEntity(String loginId);
}
