/*
 * Derives feature switches from SystemConfigProperties: each method reports whether one
 * ProviderEnum backend is selected by any of several configuration keys, checking them in a fixed
 * order and returning true at the first match, with missing keys read as empty or as the given
 * default.
 */
package com.dev.framework.core.util;

import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.enums.ProviderEnum;

public class SystemSwitch {

	public static boolean igniteIsEnabled() {
		String cacheFactory = SystemConfigProperties.getProperty("hibernate.cache.region.factory_class", "");
		// The cache factory class is matched by substring, so any class name containing the ignite
		// constant's name counts, while the other keys need exact equality.
		if (cacheFactory != null && cacheFactory.indexOf(ProviderEnum.ignite.name()) != -1) {
			return true;
		}
		
		String provider = SystemConfigProperties.getProperty("mybatis.cache.provider", "");
		if (ProviderEnum.ignite.name().equals(provider)) {
			return true;
		}

		provider = SystemConfigProperties.getProperty("session.remote", "");
		if (ProviderEnum.ignite.name().equals(provider)) {
			return true;
		}

		provider = SystemConfigProperties.getProperty("cacheManager.globalType", "");
		if (ProviderEnum.ignite.name().equals(provider)) {
			return true;
		}

		provider = SystemConfigProperties.getProperty("lock.provider", "");
		if (ProviderEnum.ignite.name().equals(provider)) {
			return true;
		}
		
		provider = SystemConfigProperties.getProperty("message.provider", "");
		if (ProviderEnum.ignite.name().equals(provider)) {
			return true;
		}
		
		provider = SystemConfigProperties.getProperty("atomiclong.provider", "");
		if (ProviderEnum.ignite.name().equals(provider)) {
			return true;
		}
		
		return false;
	}

	public static boolean zookeeperIsEnabled() {
		// An explicit zookeeper.enabled of exactly the lowercase text true enables it regardless
		// of the provider keys; any other value falls through to them.
		String enabled = SystemConfigProperties.getProperty("zookeeper.enabled", Boolean.FALSE.toString());
		if (Boolean.TRUE.toString().equals(enabled)) {
			return true;
		}

		String provider = SystemConfigProperties.getProperty("lock.provider", "");
		if (ProviderEnum.zookeeper.name().equals(provider)) {
			return true;
		}
		
		provider = SystemConfigProperties.getProperty("atomiclong.provider", "");
		if (ProviderEnum.zookeeper.name().equals(provider)) {
			return true;
		}
		return false;
	}

	public static boolean kafkaIsEnabled() {
		// Same pattern as zookeeperIsEnabled: kafka.enabled of exactly true, or message.provider
		// naming kafka.
		String enabled = SystemConfigProperties.getProperty("kafka.enabled", Boolean.FALSE.toString());
		if (Boolean.TRUE.toString().equals(enabled)) {
			return true;
		}

		String provider = SystemConfigProperties.getProperty("message.provider", "");
		if (ProviderEnum.kafka.name().equals(provider)) {
			return true;
		}
		return false;
	}

	public static boolean fastdfsIsEnabled() {
		// fileservice.type decides first; only when it is local, including when unset, does
		// fileservice.provider get consulted, so type fastdfs, or type local with provider
		// fastdfs, both return true.
		String provider = SystemConfigProperties.getProperty("fileservice.type", ProviderEnum.local.name());
		if (ProviderEnum.local.name().equals(provider))
			provider = SystemConfigProperties.getProperty("fileservice.provider", ProviderEnum.local.name());

		if (ProviderEnum.fastdfs.name().equals(provider)) {
			return true;
		}

		return false;
	}

}
