/*
 * Stores, loads and deletes the logon Session through a SessionDao built from the held Context on
 * every call, and derives the session id from the stored session.
 */
package com.dev.framework.http.model;

import com.dev.framework.http.bean.Context;
import com.dev.framework.http.bean.Session;
import com.dev.framework.http.dao.SessionDao;

public class LogonModel
{
    
    private Context context = null;
    
    public LogonModel(Context context)
    {
        this.context = context;
    }
    
    public void saveLogonSession(Session session)
    {
        SessionDao dao = new SessionDao(context);
        dao.saveSession(session);
    }
    
    public Session getLogonSession()
    {
        SessionDao dao = new SessionDao(context);
        return dao.findSession();
    }
    
    public void delLogonSession()
    {
        SessionDao dao = new SessionDao(context);
        dao.delSession();
    }
    
    /**
     * Returns null when no session is found, so callers can test for a missing logon without
     * catching an exception.
     */
    public String getSessionId()
    {
        Session session = getLogonSession();
        if(session == null)
            return null;
        return session.getSessionId();
    }
}
