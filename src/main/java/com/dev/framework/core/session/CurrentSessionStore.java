/*
 * Abstracts where the current request's FrameworkSession is held; ThreadLocalSessionStore keeps it
 * per thread.
 */
package com.dev.framework.core.session;

public interface CurrentSessionStore {
	public void removeCurrentSession();
	public FrameworkSession getCurrentSession();
	public void setCurrentSession(FrameworkSession session);
}
