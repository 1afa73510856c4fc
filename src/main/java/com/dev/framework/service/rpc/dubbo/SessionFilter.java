/*
 * Dubbo filter that carries the caller's session across a remote call through a shared cache.
 * Before the call, the consumer sends the session id as the "sessionid" attachment and, with JWT
 * enabled, caches the serialized session under a key built from that id. The provider loads that
 * entry, makes the session current and sets the service address and database type for the called
 * method. After the call, the provider writes its possibly changed session back under the same
 * key, and the consumer reads it, makes it current and deletes the key. Provider thread-local
 * session and database state is cleared at the end.
 */
package com.dev.framework.service.rpc.dubbo;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.datasource.DBContextHolder;
import com.dev.framework.core.session.CurrentSessionStore;
import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.core.shiro.JwtUtils;
import com.dev.framework.service.util.SystemLocalClear;
import com.dev.framework.service.util.SystemServiceUtils;
import com.dev.framework.service.util.UserClusterUtils;

import java.io.Serializable;

import org.apache.shiro.session.Session;

public class SessionFilter implements Filter {
	
	/**
	 * Lifetime passed to the cache for each temporary session entry, read from "tempjwt.expire"
	 * with a default of 180.
	 */
	public static final int TEMPJWT_EXPIRE = Integer.parseInt(SystemConfigProperties.getProperty("tempjwt.expire", "180"));

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		if(RpcContext.getContext().isConsumerSide()) {
			jwtConsumerCallSessionDeal();
		}
		if(RpcContext.getContext().isProviderSide()) {
			jwtProviderCallSessionDeal(RpcContext.getContext().getAttachment("sessionid"));
			UserClusterUtils.setSessionServiceAddress();
			// The database type is chosen per call from the service interface name and method
			// name.
			DBContextHolder.setDBTypeByService(invoker.getInterface().getName(), invocation.getMethodName());
		}
		Result result=null;
		RpcException e=null;
		try {
			result=invoker.invoke(invocation);
		} catch (RpcException t){
			// An RpcException is held rather than thrown here, so return-side session handling and
			// provider clean-up still run before it is rethrown.
			e=t;
		}
		if(JwtUtils.isEnabled()) {
			if(RpcContext.getContext().isProviderSide()) {
				jwtProviderReturnSessionDeal();
			} 
			if(RpcContext.getContext().isConsumerSide()){
				jwtConsumerReturnSessionDeal();
			}
		}
		if(RpcContext.getContext().isProviderSide()) {
			// Clearing here means the next call handled on this thread does not start with this
			// call's session or database type.
			SystemLocalClear.clearThreadLocalSession();
			DBContextHolder.clearDBType();
		}
		if(e==null) {
			return result;
		} else {
			throw e;
		}
	}

	/**
	 * jwt消费端返回session处理，将调用方的session放入
	 * 
	 */
	public static void jwtConsumerReturnSessionDeal() {
		String sessionId = RpcContext.getContext().getAttachment("sessionid");
		// Without a session id in the context there is nothing to restore.
		if (sessionId == null || "".equals(sessionId)) {
		} else {
			String jsonstr = SystemServiceUtils.getFrameworkCacheService().get(getJwtSessionKey(sessionId));
			Session session = (Session) SystemServiceUtils.getJsonSerializer().deserialize(jsonstr);
			if (session != null) {
				JwtUtils.addSession(session);
				FrameworkSession frameworkSession=FrameworkSession.getSessionFromSessionId(session.getId().toString());
				if(frameworkSession!=null) {
					CurrentSessionStoreFactory.getCurrentSessionStore().setCurrentSession(frameworkSession);
				}
				// The entry is deleted only after a session was restored from it.
				SystemServiceUtils.getFrameworkCacheService().del(getJwtSessionKey(sessionId));
			}
		}
	}

	/**
	 * jwt服务端返回存储session对象到缓存中
	 * 
	 */
	public static void jwtProviderReturnSessionDeal() {
		if (JwtUtils.isEnabled()) {
			CurrentSessionStore store = CurrentSessionStoreFactory.getCurrentSessionStore();
			FrameworkSession session = store.getCurrentSession();
			if (session != null) {
				// The provider's session is written back under the caller's id, so the consumer
				// picks up any changes made during the call.
				String jsonStr = SystemServiceUtils.getJsonSerializer().serialize(session.getNativeCache());
				SystemServiceUtils.getFrameworkCacheService().put(getJwtSessionKey(session.getSessionId()), jsonStr,
						TEMPJWT_EXPIRE);
			}
		}
	}

	/**
	 * jwt服务端回调session处理，将调用方session放入到JwtUtils中
	 */
	public static void jwtProviderCallSessionDeal(String sessionId) {
		// With no id from the caller, no session is made current for this call.
		if (sessionId == null || "".equals(sessionId)) {
		} else {
			if (JwtUtils.isEnabled()) {
				String jsonstr = SystemServiceUtils.getFrameworkCacheService().get(getJwtSessionKey(sessionId));
				Session session = (Session) SystemServiceUtils.getJsonSerializer().deserialize(jsonstr);
				if (session != null) {
					JwtUtils.addSession(session);
				}
			}
			// The framework session is looked up by id whether or not JWT is enabled.
			FrameworkSession session=FrameworkSession.getSessionFromSessionId(sessionId);
			if(session!=null) {
				CurrentSessionStoreFactory.getCurrentSessionStore().setCurrentSession(session);
			}
		}
	}

	/**
	 * jwt客户端调用session处理
	 * 
	 */
	public static void jwtConsumerCallSessionDeal() {
		FrameworkSession session = CurrentSessionStoreFactory.getCurrentSessionStore().getCurrentSession();
		if(session!=null){
			// The id is always attached when a session exists. The full session is cached only in
			// JWT mode.
			RpcContext.getContext().setAttachment("sessionid", session.getSessionId());
			if(JwtUtils.isEnabled()) {
				String jsonStr = SystemServiceUtils.getJsonSerializer().serialize(session.getNativeCache());		
				SystemServiceUtils.getFrameworkCacheService().put(getJwtSessionKey(session.getSessionId()), jsonStr,TEMPJWT_EXPIRE);
			}
		}
	}

	/**
	 * 获取jwt 认证的session在缓存中存储格式
	 */
	private static String getJwtSessionKey(Serializable sessionId) {
		String preKey = "tempjwt_shiro_redis_session:";
		// For session id "abc" the key is "tempjwt_shiro_redis_session:abc". Both sides build the
		// same key, which lets them share the entry.
		return preKey + sessionId;
	}
}
