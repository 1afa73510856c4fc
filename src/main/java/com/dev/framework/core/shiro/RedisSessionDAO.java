package com.dev.framework.core.shiro;

import com.dev.framework.core.configure.SystemConfigProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.session.mgt.eis.AbstractSessionDAO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于Redis的Session分布式操作类
 */
public class RedisSessionDAO extends AbstractSessionDAO {
	/**
	 * Stores Shiro sessions through the RedisManager, one entry per session under keyPrefix plus
	 * the session id; the value is serialized by RedisUtils and expires after the manager's
	 * expire.
	 */
	private static Logger logger = LoggerFactory.getLogger(RedisSessionDAO.class);
	/**
	 * Same prefix as IgniteSessionDao, so both DAOs build the same key for a given session id.
	 */
	private String keyPrefix = "shiro_redis_session:";
	private RedisManager redisManager;

	public RedisManager getRedisManager() {
		return redisManager;
	}

	public void setRedisManager(RedisManager redisManager) {
		this.redisManager = redisManager;
	}

	@Override
	public void delete(Session session) {
		if (session == null || session.getId() == null) {
			logger.error("session or session id is null");
			return;
		}
		redisManager.del(getKey(session.getId()));
	}

	@Override
	public Collection<Session> getActiveSessions() {
		Collection<Session> sessions = new ArrayList<Session>();
		// Every key under the prefix is read one at a time. Values that are not a Session are
		// skipped, and the result is never null.
		Set<String> keys = redisManager.keys(this.keyPrefix + "*");
		if (keys != null) {
			for (String key : keys) {
				Object s = redisManager.get(key);
				if (s instanceof Session) {
					sessions.add((Session) s);
				}
			}
		}
		return sessions;
	}

	@Override
	public void update(Session session) throws UnknownSessionException {
		saveSession(session);
	}

	private void saveSession(Session session) throws UnknownSessionException {
		if (session == null || session.getId() == null) {
			logger.error("session or session id is null");
			return;
		}
		// Remote sessions get their timeout here, since the session manager only sets it for local
		// sessions; the stored entry expires after the manager's expire.
		long timeout = Long.valueOf(SystemConfigProperties.getProperty("session.timeout", "1800000"));
		session.setTimeout(timeout);
		// Uses the manager's expire field, not session.timeout.
		redisManager.set(getKey(session.getId()), session);
	}

	@Override
	protected Serializable doCreate(Session session) {
		Serializable sessionId = generateSessionId(session);
		// The id must be assigned first, because getKey builds the key from it.
		assignSessionId(session, sessionId);
		saveSession(session);
		return sessionId;
	}

	@Override
	protected Session doReadSession(Serializable sessionId) {
		if (sessionId == null) {
			logger.error("session id is null");
			return null;
		}
		Object s = redisManager.get(getKey(sessionId));
		// A missing key and a non-Session value both read as null.
		return s instanceof Session ? (Session) s : null;
	}

	private String getKey(Serializable sessionId) {
		return this.keyPrefix + sessionId;
	}
}
