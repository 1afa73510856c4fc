/*
 * Keeps Shiro sessions in a per-thread map instead of a shared store, so a session is visible only
 * to the thread that saved it. Create and update put the session into the map. A read treats a
 * long id as a signed token and restores the session from it through JwtUtils. A short id is
 * looked up in the map. JwtUtils.addSession and getSessionById use the same map, and
 * delThreadLocalSessionMap drops the current thread's map entirely.
 */
package com.dev.framework.core.shiro;

import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.json.JsonSerializer;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.session.mgt.eis.AbstractSessionDAO;

public class JwtSessionDao extends AbstractSessionDAO {
	/**
	 * Set through setJsonSerializer and used only in doReadSession, to turn a token's session JSON
	 * back into a Session.
	 */
	private JsonSerializer jsonSerializer;

	public void setJsonSerializer(JsonSerializer jsonSerializer) {
		this.jsonSerializer = jsonSerializer;
	}


	/**
	 * Keys are session id strings, and each thread gets its own map.
	 */
	private static ThreadLocal<Map<String,Session>> sessionLocal = new ThreadLocal<Map<String,Session>>();

	public static Map<String, Session> getThreadLocalSessionMap() {
		Map<String,Session> map =  sessionLocal.get();
		// The map is created on first access in a thread and then reused until it is removed.
		if(map==null) {
			map = new HashMap<String,Session>();
			sessionLocal.set(map);
		}
		return map;
	}

	public static void delThreadLocalSessionMap() {
		sessionLocal.remove();
	}

	@Override
	public void delete(Session session) {
		if (session != null) {
			getThreadLocalSessionMap().remove(session.getId().toString());
		}
	}

	@Override
	public Collection<Session> getActiveSessions() {
		return null;
	}

	@Override
	public void update(Session session) throws UnknownSessionException {
		saveSession(session);
	}

	/**
	 * save session
	 *
	 * @param session
	 * @throws UnknownSessionException
	 */
	private void saveSession(Session session) throws UnknownSessionException {
		if (session != null) {
			long timeout = Long.valueOf(SystemConfigProperties.getProperty("session.timeout", "1800000"));
			// Uses the same session.timeout default of 1800000 ms as the session's timeout. The
			// map itself never expires entries.
			session.setTimeout(timeout);
			getThreadLocalSessionMap().put(session.getId().toString(),session);
		}
	}

	@Override
	protected Serializable doCreate(Session session) {
		Serializable sessionId = generateSessionId(session);
		// The id is assigned first because saveSession keys the map by session.getId().toString().
		assignSessionId(session, sessionId);
		saveSession(session);
		return sessionId;
	}

	@Override
	protected Session doReadSession(Serializable sessionid) {
		Session session = null;
		if (sessionid == null) {
			return session;
		}
		// 长ID视为JWT令牌，从令牌中还原Session；否则从当前线程缓存中读取
		if(sessionid.toString().length()>40) {
			String sessionJson = JwtUtils.getSession(sessionid.toString());
			// JwtUtils.getSession yields null for an invalid or expired token, so such ids give a
			// null session.
			if (sessionJson != null && !"".equals(sessionJson)) {
				session = (Session) jsonSerializer.deserialize(sessionJson);
				// Stores the restored session under its own id, so later lookups by that id in
				// this thread find it in the map.
				saveSession(session);
			}
		}else {
			session = getThreadLocalSessionMap().get(sessionid.toString());
		}
		return session;
	}
}
