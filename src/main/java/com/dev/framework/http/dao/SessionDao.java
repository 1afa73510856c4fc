/*
 * Saves, clears and reads the user session held on the shared Context. A null session passed to
 * saveSession is ignored, so only delSession clears the stored one.
 */
package com.dev.framework.http.dao;

import com.dev.framework.http.bean.Context;
import com.dev.framework.http.bean.Session;

public class SessionDao extends CffexBasePreferenceDao {

	public SessionDao(Context context) {
		super(context);
	}
	
	/**
	 * 保存用户会话
	 * @param session
	 */
	public void saveSession(Session session){
		if(session == null){
			return;
		}
		context.setSession(session);
	}
	
	/**
	 * 删除用户会话
	 */
	public void delSession(){
		context.setSession(null);
	}
	
	/**
	 * 获取用户会话
	 * @return
	 */
	public Session findSession(){
		return context.getSession();
	}

}
