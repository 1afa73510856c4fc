/*
 * Ends a Shiro session by id. When the current session is authenticated, it first runs the
 * LogoutCallback beans named in logout.callback.names, then it logs out a subject built from the
 * given id.
 */
package com.dev.framework.core.authenticate;

import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.session.FrameworkSession;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.subject.Subject;
import org.springframework.context.ApplicationContext;

@Named
public class LogoutServiceImpl implements LogoutService{

	private static final Log logger = LogFactory.getLog(LogoutServiceImpl.class);
	
	@Inject
	private ApplicationContext context;

	@Override
	public void logout(String sessionId) {
		// A null id does nothing, not even the callbacks.
		if (sessionId != null) {
			try {
				/*logout 分两步执行
				1.执行配置的注销回调
				2.shiro的注销process*/
				FrameworkSession session = CurrentSessionStoreFactory.getCurrentSessionStore().getCurrentSession();
				try {
	            if (session != null && session.isAuthenticated()) {
	            	// Names are comma separated and trimmed, blank entries are skipped, and each
	            	// bean must be a LogoutCallback.
	            	String callBackNames = SystemConfigProperties.getProperty("logout.callback.names");
	        		if(null != callBackNames) {
	        			String[] callBackArray = callBackNames.split(",");
	        			for(String s : callBackArray) {
	        				if(s != null && !"".equals(s.trim())) {
	        					LogoutCallback logoutCallBack = (LogoutCallback) context.getBean(s.trim());
	        					logoutCallBack.callback(session);
	        				}
	        			}
	        		}
	            }
				} finally {
	            // Builds the subject from the given id, which may differ from the current session;
	            // the logout runs even when a callback failed.
	            Subject subject = new Subject.Builder().sessionId(sessionId).buildSubject();
				subject.logout();
				}
			} catch (Exception e) {
				// Any failure from a bean lookup, a callback or the Shiro logout is logged at info
				// level and not rethrown.
				logger.info("session无效或者过期", e);
			}
		}
	}

}
