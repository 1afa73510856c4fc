/*
 * Stores Shiro sessions in an Ignite cache through IgniteService, as JSON strings under a key
 * built from a fixed prefix and the session id. Create generates and assigns an id, then saves the
 * session. Update saves it again. Read fetches the string and deserializes it, and delete removes
 * the key. Each save reads the session timeout from configuration, writes it onto the session and
 * uses it as the cache entry's time to live. The JSON serializer is looked up lazily from the
 * application context.
 */
package com.dev.framework.core.shiro;

import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.ignite.IgniteService;
import com.dev.framework.core.json.JsonSerializer;
import com.dev.framework.core.util.ApplicationUtils;

import java.io.Serializable;
import java.util.Collection;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.session.mgt.eis.AbstractSessionDAO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于Ignite的Session分布式操作类
 */
public class IgniteSessionDao extends AbstractSessionDAO {
    private static Logger logger = LoggerFactory.getLogger(IgniteSessionDao.class);
    /**
     * Delete, save and read all build keys through getKey as this prefix plus the id's toString.
     * If the prefix changes, entries written under the old one are no longer found.
     */
    private String keyPrefix = "shiro_redis_session:";
    private JsonSerializer jsonSerializer;

    @Override
    public void delete(Session session) {
        // A null session or id is logged and ignored rather than thrown, so callers see no
        // failure.
        if (session == null || session.getId() == null) {
            logger.error("session or session id is null");
            return;
        }
        IgniteService.del(getKey(session.getId()));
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
        if (session == null || session.getId() == null) {
            logger.error("session or session id is null");
            return;
        }

        String key = getKey(session.getId());
        // The timeout is in milliseconds, defaults to 1800000 when session.timeout is unset, and
        // is read again on every save.
        long timeout = Long.valueOf(SystemConfigProperties.getProperty("session.timeout", "1800000"));
        // The timeout is set before encoding, so the stored JSON carries it.
        session.setTimeout(timeout);
        String value = encodeToString(session);

        // The time to live is in seconds: the default 1800000 / 1000 gives 1800, so the entry
        // expires along with the session timeout.
        IgniteService.put(key, value, (int) (timeout / 1000));
    }

    @Override
    protected Serializable doCreate(Session session) {
        Serializable sessionId = generateSessionId(session);
        // The id must be assigned before saving, because saveSession returns early on a null id
        // and getKey needs it.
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

        String sessionStr = IgniteService.get(getKey(sessionId));
        // When the key is absent and the fetched string is null, decode returns null, so the read
        // reports no session.
        return (Session) decode(sessionStr);
    }

    private String getKey(Serializable sessionId) {
        return this.keyPrefix + sessionId;
    }

    private JsonSerializer getJsonSerializer() {
        // The serializer is resolved from the application context on first use, then kept in the
        // field.
        if (jsonSerializer == null)
            jsonSerializer = ApplicationUtils.getService(JsonSerializer.class);
        return jsonSerializer;
    }

    private String encodeToString(Object obj) {
        return getJsonSerializer().serialize(obj);
    }

    private Object decode(String str) {
        if (str == null)
        	return null;
        return getJsonSerializer().deserialize(str);
    }
}
