/*
 * Spring Cache kept in the attributes of the current session, taken from
 * CurrentSessionStoreFactory's current session store, so each user's entries live in that user's
 * session. CacheUtils turns keys into strings, and values are kept as JSON strings. Every method
 * looks the session up anew. When there is none, reads return null and writes are silently
 * skipped.
 */
package com.dev.framework.core.cache;

import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.session.FrameworkSession;

import org.springframework.cache.Cache;
import org.springframework.cache.support.SimpleValueWrapper;

/**
 * 基于当前会话Session的缓存实现
 *
 */
public class SessionCache implements Cache {
	private String name = CacheNames.SESSION;

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Object getNativeCache() {
		// Returns the current session itself, which may be null outside a session.
		return CurrentSessionStoreFactory.getCurrentSessionStore().getCurrentSession();
	}

	@Override
	public ValueWrapper get(Object key) {
		Object object = null;
		FrameworkSession session = CurrentSessionStoreFactory.getCurrentSessionStore().getCurrentSession();
		if (session != null) {
			String keyStr = CacheUtils.getKeyByObj(key);
			// Attributes under cache keys must be Strings; any other type stored there makes this
			// cast throw ClassCastException.
			String valueStr = (String) session.getAttribute(keyStr);
			object = CacheUtils.decodeToObject(valueStr);
		}
		return (object != null ? new SimpleValueWrapper(object) : null);
	}

	@Override
	public void put(Object key, Object value) {
		// Empty values (null, "" or an empty collection) are not stored, so a later get returns
		// null for them.
		if(CacheUtils.isEmpty(value)){
			return;
		}
		FrameworkSession session = CurrentSessionStoreFactory.getCurrentSessionStore().getCurrentSession();
		if (session != null) {
			String keyStr = CacheUtils.getKeyByObj(key);
			String valueStr = CacheUtils.encodeToString(value);
			session.setAttribute(keyStr, valueStr);
		}
	}

	@Override
	public void evict(Object key) {
		FrameworkSession session = CurrentSessionStoreFactory.getCurrentSessionStore().getCurrentSession();
		if (session != null) {
			String keyStr = CacheUtils.getKeyByObj(key);
			session.removeAttribute(keyStr);
		}
	}

	@Override
	public void clear() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(Object key, Class<T> type) {
		Object object = null;
		FrameworkSession session = CurrentSessionStoreFactory.getCurrentSessionStore().getCurrentSession();
		if (session != null) {
			String keyStr = CacheUtils.getKeyByObj(key);
			String valueStr = (String) session.getAttribute(keyStr);
			object = CacheUtils.decodeToObject(valueStr);
		}

		// A decoded value of the wrong type raises IllegalStateException.
		if (object != null && !type.isInstance(object)) {
			throw new IllegalStateException("Cached value is not of required type [" + type.getName() + "]: " + object);
		}
		return (T) object;
	}

	@Override
	public ValueWrapper putIfAbsent(Object key, Object value) {
		if(CacheUtils.isEmpty(value)){
			return null;
		}
		Object object = null;
		FrameworkSession session = CurrentSessionStoreFactory.getCurrentSessionStore().getCurrentSession();
		if (session != null) {
			String keyStr = CacheUtils.getKeyByObj(key);
			String valueStr = (String) session.getAttribute(keyStr);
			object = CacheUtils.decodeToObject(valueStr);
			// The new value is stored only when the key is absent, and then null is returned; an
			// existing value is returned wrapped. Without a session, nothing is stored and null
			// comes back.
			if (object == null) {
				session.setAttribute(keyStr, CacheUtils.encodeToString(value));
				return null;
			}
		}
		return (object != null ? new SimpleValueWrapper(object) : null);
	}
}
