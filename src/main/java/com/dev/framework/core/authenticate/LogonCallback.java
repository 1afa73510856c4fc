/*
 * Hook that LogonServiceImpl calls by bean name with the new session and Shiro subject.
 */
package com.dev.framework.core.authenticate;

import com.dev.framework.core.session.FrameworkSession;

import org.apache.shiro.subject.Subject;

/**
 * 登陆接口回调通知
 * @describe 此登陆接口是和shiro登陆服务相绑定的
 *
 */
public interface LogonCallback {
	
	public void callback(FrameworkSession session, Subject subject);
}
