/*
 * Looks up the Shiro realm bean named by the realm.bean.name property and falls back to the
 * DefaultRealm bean when that lookup fails.
 */
package com.dev.framework.core.authenticate;

import com.dev.framework.core.configure.SystemConfigProperties;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.realm.Realm;
import org.springframework.context.ApplicationContext;

/**
 * Realm工厂 
 * @describe 按配置加载realm，加载失败时使用默认realm
 */
@Named
@Singleton
public class RealmFactory {
	private static final Log logger = LogFactory.getLog(RealmFactory.class);
	@Inject
	private ApplicationContext context;

	public Realm getRealm(){
		try {
			// A missing property passes a null name to getBean, which fails and so also leads to
			// the fallback, as does a bean that is not a Realm.
			return (Realm) this.context.getBean(SystemConfigProperties.getProperty("realm.bean.name", null));
		}catch(Exception e) {
			logger.error("shiro realm load error, use the default realm.");
			// This fallback lookup is not guarded, so its failure reaches the caller.
			return (Realm) this.context.getBean(DefaultRealm.class);
		}
	}
}
