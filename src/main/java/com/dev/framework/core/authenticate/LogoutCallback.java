/*
 * Hook called with the current session before Shiro logout runs.
 */
package com.dev.framework.core.authenticate;

import com.dev.framework.core.session.FrameworkSession;

/**
 * 注销回调函数
 *
 */
public interface LogoutCallback {

	public void callback(FrameworkSession session);
}
