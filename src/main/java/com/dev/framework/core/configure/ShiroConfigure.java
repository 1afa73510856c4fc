/*
 * Wires Shiro with a security manager using the factory-supplied realm, a session DAO chosen by
 * session.remote, and an advisor that enforces Shiro's authorization annotations. The
 * securityManager and sessionDao fields are @Lazy, so Spring injects proxies that resolve to the
 * beans defined in this class. This lets those beans refer to one another.
 */
package com.dev.framework.core.configure;

import com.dev.framework.core.authenticate.RealmFactory;
import com.dev.framework.core.enums.ProviderEnum;
import com.dev.framework.core.json.JsonSerializer;
import com.dev.framework.core.redis.RedisService;
import com.dev.framework.core.shiro.JwtSessionDao;
import com.dev.framework.core.shiro.RedisManager;
import com.dev.framework.core.shiro.RedisSessionDAO;
import com.dev.framework.core.util.ReflectingUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.session.mgt.DefaultSessionManager;
import org.apache.shiro.session.mgt.eis.EnterpriseCacheSessionDAO;
import org.apache.shiro.session.mgt.eis.SessionDAO;
import org.apache.shiro.spring.security.interceptor.AuthorizationAttributeSourceAdvisor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;

@org.springframework.context.annotation.Configuration
public class ShiroConfigure {
	
	@Inject
	@Lazy
	private org.apache.shiro.mgt.SecurityManager securityManager = null;
	
	
	@Inject
	@Lazy
	private SessionDAO sessionDao = null;
	
	@Inject
	RealmFactory realmFactory = null;

	/**
	 * 设置安全管理器
	 * 
	 * @return
	 * @throws ClassNotFoundException
	 */
	@Bean(name = "securityManager")
	@Singleton
	public org.apache.shiro.mgt.SecurityManager getSecurityManager() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		// 设置realm
		Realm frameworkRealm = realmFactory.getRealm();
		// 安全管理器
		DefaultSecurityManager sm = new DefaultSecurityManager(frameworkRealm);
		// 设置全局安全管理器
		SecurityUtils.setSecurityManager(sm);
		// 设置sessionDao
		DefaultSessionManager ssm= new DefaultSessionManager();	
		// Receives the lazy sessionDao proxy, which delegates to the DAO built by getSessionDAO.
		ssm.setSessionDAO(sessionDao);
		sm.setSessionManager(ssm);
		
		// 设置缓存管理器
		sm.setCacheManager(new MemoryConstrainedCacheManager());		
		// Only the default "local" mode sets a session timeout on this manager, 1800000 ms (30
		// minutes) by default. Other modes leave the manager's own default in place.
		String configvalue = SystemConfigProperties.getProperty("session.remote", "local");
		if ("local".equals(configvalue)) {
			long timeout= Long.valueOf(SystemConfigProperties.getProperty("session.timeout","1800000"));
			ssm.setGlobalSessionTimeout(timeout);
		}
		return sm;
	}

	@Bean
	@Singleton
	public SessionDAO getSessionDAO(RedisService redisService,JsonSerializer jsonSerializer) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		SessionDAO result = null;
		String configvalue = SystemConfigProperties.getProperty("session.remote", "local");
		long timeout= Long.valueOf(SystemConfigProperties.getProperty("session.timeout","1800000"));
		// Both "remote" and "redis" select the Redis DAO. Its expiry is in seconds, so the default
		// 1800000 ms becomes 1800.
		if ("remote".equals(configvalue) || ProviderEnum.redis.name().equals(configvalue)) {
			RedisSessionDAO tmpResult = new RedisSessionDAO();
			RedisManager m = new RedisManager();
			// globalSessionTimeout
			m.setExpire((int)(timeout/1000));
			tmpResult.setRedisManager(m);
			result = tmpResult;
			
		}else if (ProviderEnum.jwt.name().equals(configvalue)) {
			// The JWT DAO receives only the JSON serializer, and no timeout is passed to it.
			JwtSessionDao tmpResult = new JwtSessionDao();
			tmpResult.setJsonSerializer(jsonSerializer);
			result = tmpResult;
		}else if (ProviderEnum.ignite.name().equals(configvalue)) {
			result = ReflectingUtils.getObjectByCls("com.dev.framework.core.shiro.IgniteSessionDao");
		}else {
			// Any other value, including the default "local", keeps sessions in Shiro's
			// cache-backed DAO.
			result = new EnterpriseCacheSessionDAO();
		}
		return result;
	}

	@Bean
	@Singleton
	public AuthorizationAttributeSourceAdvisor getAuthorizationAttributeSourceAdvisor() {
		AuthorizationAttributeSourceAdvisor aasd = new AuthorizationAttributeSourceAdvisor();
		// Uses the lazy securityManager proxy, so the advisor can be built before the manager bean
		// itself.
		aasd.setSecurityManager(securityManager);
		return aasd;
	}

}
