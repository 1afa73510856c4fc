/*
 * Holds the current FrameworkSession in a static ThreadLocal. Each thread sees only the session
 * set on it, and all store instances share the same slot.
 */
package com.dev.framework.core.session;

public class ThreadLocalSessionStore implements CurrentSessionStore {

	private static ThreadLocal<FrameworkSession>  threadLocalSession = new ThreadLocal<FrameworkSession>();
	@Override
	public void removeCurrentSession() {
		threadLocalSession.remove();
	}

	@Override
	public FrameworkSession getCurrentSession() {
		return threadLocalSession.get();
	}

	@Override
	public void setCurrentSession(FrameworkSession session) {
		// A null session is ignored instead of clearing the slot, so removeCurrentSession is the
		// only way to clear it. A reused thread keeps its previous session until then.
		if (session ==null){
			return;
		}
		threadLocalSession.set(session);
	}

}
