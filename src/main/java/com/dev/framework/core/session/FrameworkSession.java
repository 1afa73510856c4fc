/*
 * Defines the framework's session view over Shiro. A static lookup rebuilds a Shiro subject from a
 * session id and wraps it in FrameworkSessionImpl.
 */
package com.dev.framework.core.session;

import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;

/**
 * the interface for framework session
 * hide shiro special
 * @see com.dev.framework.core.session.FrameworkSessionImpl
 */
public interface FrameworkSession {
	/**
	 * Returns null when no session exists for the id, because getSession(false) does not create
	 * one. An unauthenticated subject still gets a wrapper, but with a null user id; an
	 * authenticated one uses its principal's toString as the user id.
	 */
	static FrameworkSession getSessionFromSessionId(String sessionid){
	    Subject subject = new Subject.Builder().sessionId(sessionid).buildSubject();
	    if (subject == null){
	    	return null;
	    }
	    Session session =  subject.getSession(false);
	    if (session == null){
	    	return null;
	    }
	    if (!subject.isAuthenticated()){
	    	return new FrameworkSessionImpl(session,subject,null);
	    }
		return new FrameworkSessionImpl(session,subject,subject.getPrincipal().toString() );
	}
	boolean isAuthenticated();
	void touchSession();
	String getExpireTime();
	Object getAttribute(Object key);
	void setAttribute(Object key, Object value);
	void removeAttribute(Object key);
	String getUserId();
	String getSessionId();
	void remove();
	Object getNativeCache();
	String getToken();
}
