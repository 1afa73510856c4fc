/*
 * Wraps a Shiro session and subject behind FrameworkSession and forwards attribute access, touch
 * and stop to the Shiro session. The user name is fixed at construction. setAttribute and
 * removeAttribute refuse the framework's reserved key. getToken returns the JWT token id when JWT
 * is enabled, and otherwise the Shiro session id.
 */
package com.dev.framework.core.session;

import com.dev.framework.core.shiro.JwtUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;

public class FrameworkSessionImpl implements FrameworkSession{
	/**
	 * Shared SimpleDateFormat is not thread-safe, so getExpireTime formats under its lock.
	 */
	private static DateFormat df=new SimpleDateFormat("yyyyMMddHHmmss",Locale.CHINA);
	private Session session;
	private Subject subject;
	private String userName;
	public FrameworkSessionImpl(Session session, Subject subject, String userName){
		this.session = session;
		this.userName = userName;
		this.subject = subject;
		
	}
	public boolean isAuthenticated(){
		return subject.isAuthenticated();
	}
	public void touchSession(){
		session.touch();
	}
	/**
	 * Expiry is computed as now plus the configured timeout, not from the last access. For
	 * example, a 1800000 ms timeout read at 10:00:00 gives 10:30:00, formatted as yyyyMMddHHmmss.
	 */
	public String getExpireTime(){
		long configTimeout = session.getTimeout();
		long timeout = System.currentTimeMillis() + configTimeout;
		Date date = new Date(timeout); 
		synchronized (df) {
			return df.format(date);
		}
	}
	
	public Object getAttribute(Object key){
		return session.getAttribute(key);
	}
	
	public void setAttribute(Object key, Object value) {
		// Only String keys are checked, so a non-String key is never matched against the reserved
		// name.
		if (key instanceof String){
			protectKeys((String)key);
		}
		session.setAttribute(key,value);
	}
	public void removeAttribute(Object key){
		if (key instanceof String){
			protectKeys((String)key);
		}
		session.removeAttribute(key);
	}
	
	/**
	 * Null for unauthenticated sessions built by getSessionFromSessionId.
	 */
	public String getUserId() {	
		return userName;
	}
	public String getSessionId(){
		return session.getId().toString();
	}
	
	/**
	 * Rejects the reserved name session_permission.
	 */
	private void protectKeys(String key){
		if ("session_permission".equals(key)){
			throw new RuntimeException("the key is used by framework");
		}
	}
	public void remove(){
		// Stops the underlying Shiro session itself, not just this wrapper.
		session.stop();
	}
	public Object getNativeCache(){
		return this.session;
	}
	
	public String getToken(){
		String sessionid = session.getId().toString();
		if ( JwtUtils.isEnabled()){
			sessionid = JwtUtils.getTokenId(session);
		}
		return sessionid;
	}
}
