/*
 * Contract for ending the Shiro session identified by an id.
 */
package com.dev.framework.core.authenticate;

/**
 * 注销
 * @describe 此注销服务是和shiro注销服务相绑定的
 */
public interface LogoutService {

	public void logout(String sessionId);
}
