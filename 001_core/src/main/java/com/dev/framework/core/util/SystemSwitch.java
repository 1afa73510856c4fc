package com.dev.framework.core.util;

import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.enums.ProviderEnum;

public class SystemSwitch {

	public static boolean igniteIsEnabled() {
		boolean flag = false;
		String cacheFactory = SystemConfigProperties.getProperty("hibernate.cache.region.factory_class", "");
		if (cacheFactory != null && cacheFactory.indexOf(ProviderEnum.ignite.name()) != -1) {
			flag = true;
			return flag;
		}
		
		String provider = SystemConfigProperties.getProperty("mybatis.cache.provider", "");
		if (ProviderEnum.ignite.name().equals(provider)) {
			flag = true;
			return flag;
		}

		provider = SystemConfigProperties.getProperty("session.remote", "");
		if (ProviderEnum.ignite.name().equals(provider)) {
			flag = true;
			return flag;
		}

		provider = SystemConfigProperties.getProperty("cacheManager.globalType", "");
		if (ProviderEnum.ignite.name().equals(provider)) {
			flag = true;
			return flag;
		}

		provider = SystemConfigProperties.getProperty("lock.provider", "");
		if (ProviderEnum.ignite.name().equals(provider)) {
			flag = true;
			return flag;
		}
		
		provider = SystemConfigProperties.getProperty("message.provider", "");
		if (ProviderEnum.ignite.name().equals(provider)) {
			flag = true;
			return flag;
		}
		
		provider = SystemConfigProperties.getProperty("atomiclong.provider", "");
		if (ProviderEnum.ignite.name().equals(provider)) {
			flag = true;
			return flag;
		}
		
		return flag;
	}

	public static boolean zookeeperIsEnabled() {
		boolean flag = false;

		String enabled = SystemConfigProperties.getProperty("zookeeper.enabled", Boolean.FALSE.toString());
		if (Boolean.TRUE.toString().equals(enabled)) {
			flag = true;
			return flag;
		}

		String provider = SystemConfigProperties.getProperty("lock.provider", "");
		if (ProviderEnum.zookeeper.name().equals(provider)) {
			flag = true;
			return flag;
		}
		
		provider = SystemConfigProperties.getProperty("atomiclong.provider", "");
		if (ProviderEnum.zookeeper.name().equals(provider)) {
			flag = true;
			return flag;
		}
		return flag;
	}

	public static boolean kafkaIsEnabled() {
		boolean flag = false;

		String enabled = SystemConfigProperties.getProperty("kafka.enabled", Boolean.FALSE.toString());
		if (Boolean.TRUE.toString().equals(enabled)) {
			flag = true;
			return flag;
		}

		String provider = SystemConfigProperties.getProperty("message.provider", "");
		if (ProviderEnum.kafka.name().equals(provider)) {
			flag = true;
			return flag;
		}
		return flag;
	}

	public static boolean fastdfsIsEnabled() {
		boolean flag = false;

		String provider = SystemConfigProperties.getProperty("fileservice.type", ProviderEnum.local.name());
		if (ProviderEnum.local.name().equals(provider))
			provider = SystemConfigProperties.getProperty("fileservice.provider", ProviderEnum.local.name());

		if (ProviderEnum.fastdfs.name().equals(provider)) {
			flag = true;
			return flag;
		}

		return flag;
	}

}
