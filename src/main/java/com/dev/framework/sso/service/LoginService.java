/*
 * Gateway-exposed login check with two overloads, one taking an extra type string. Both take the
 * client IP, which goes with the failure logging described below.
 */
package com.dev.framework.sso.service;

import com.dev.framework.core.annotation.Gateway;

/**
 * 登录校验: 校验账号密码与用户状态, 失败时记录登录日志与密码错误次数;
 * 错误次数超限时抛出 Shiro 的 ExcessiveAttemptsException.
 */
@Gateway
public interface LoginService {

	public boolean isAuthenticatedUser(String loginId, String pwd, String type, String logonIp);

	public boolean isAuthenticatedUser(String loginId, String pwd, String logonIp);
}
