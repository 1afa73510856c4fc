/*
 * Spring configuration that builds singleton beans for the file, cache, message, lock and
 * atomic-long services. Each bean method reads a provider property and picks an implementation by
 * class name through ReflectingUtils.getObjectByCls, except the local lock and atomic-long
 * services, which are constructed directly. The post-construct hook runs the fastdfs initializer
 * when that switch is on and records it in a static list. The pre-destroy hook walks that list to
 * release what was initialized.
 */
package com.dev.framework.service.configure;

import com.dev.framework.core.configure.FrameworkInit;
import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.enums.ProviderEnum;
import com.dev.framework.core.util.ReflectingUtils;
import com.dev.framework.core.util.SystemSwitch;
import com.dev.framework.service.systemService.FrameworkAtomicLongService;
import com.dev.framework.service.systemService.FrameworkCacheService;
import com.dev.framework.service.systemService.FrameworkFileService;
import com.dev.framework.service.systemService.FrameworkLockService;
import com.dev.framework.service.systemService.FrameworkMessageService;
import com.dev.framework.service.systemService.local.FrameworkAtomicLongServiceImpl;
import com.dev.framework.service.systemService.local.FrameworkLockServiceImpl;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class FrameworkServiceConfigure {
	/**
	 * Static and shared by init and destroy, so destroy only reaches initializers that init added;
	 * nothing ever removes entries.
	 */
	private static List<FrameworkInit> frameworkInitList = new ArrayList<>();

	@Bean
	@Scope("singleton")
	public FrameworkFileService getFrameworkFileService() {
		FrameworkFileService frameworkFileService = null;
		// fileservice.type defaults to local, and only a local type consults fileservice.provider.
		// For example, type=hdfs picks the hdfs implementation directly, while type=local with
		// provider=fastdfs picks fastdfs.
		String provider = SystemConfigProperties.getProperty("fileservice.type", ProviderEnum.local.name());
		if(ProviderEnum.local.name().equals(provider)){
			provider = SystemConfigProperties.getProperty("fileservice.provider", ProviderEnum.local.name());
		}
		if(ProviderEnum.fastdfs.name().equals(provider)){
			frameworkFileService = ReflectingUtils.getObjectByCls("com.dev.framework.service.systemService.fastdfs.FrameworkFileServiceImpl");
		}else if(ProviderEnum.hdfs.name().equals(provider)){
			frameworkFileService = ReflectingUtils.getObjectByCls("com.dev.framework.service.systemService.hadoop.FrameworkFileServiceImpl");
		}else{
			frameworkFileService = ReflectingUtils.getObjectByCls("com.dev.framework.service.systemService.local.FrameworkFileServiceImpl");
		}
		return frameworkFileService;
	}
	
	@Bean
	@Scope("singleton")
	public FrameworkCacheService getFrameworkCacheService() {
		FrameworkCacheService frameworkCacheService = null;
		// Only redis and ignite select a remote cache; the default mem or any other value gives
		// the local implementation.
		String globalType = SystemConfigProperties.getProperty("cacheManager.globalType", ProviderEnum.mem.name());
		if(ProviderEnum.redis.name().equals(globalType)){
			frameworkCacheService = ReflectingUtils.getObjectByCls("com.dev.framework.service.systemService.redis.FrameworkCacheServiceImpl");
		}else if(ProviderEnum.ignite.name().equals(globalType)){
			frameworkCacheService = ReflectingUtils.getObjectByCls("com.dev.framework.service.systemService.ignite.FrameworkCacheServiceImpl");
		}else {
			frameworkCacheService = ReflectingUtils.getObjectByCls("com.dev.framework.service.systemService.local.FrameworkCacheServiceImpl");
		} 
		return frameworkCacheService;
	}

	@Bean
	@Scope("singleton")
	public FrameworkMessageService getFrameworkMessageService() {
		FrameworkMessageService frameworkMessageService = null;
		String provider = SystemConfigProperties.getProperty("message.provider", ProviderEnum.mem.name());
		if(ProviderEnum.kafka.name().equals(provider)){
			frameworkMessageService = ReflectingUtils.getObjectByCls("com.dev.framework.service.systemService.kafka.FrameworkMessageServiceImpl");
		}else if(ProviderEnum.ignite.name().equals(provider)){
			frameworkMessageService = ReflectingUtils.getObjectByCls("com.dev.framework.service.systemService.ignite.FrameworkMessageServiceImpl");
		}
		// Falls back to kafka when the kafka switch is on even though the provider property did
		// not ask for it; otherwise this bean method returns null.
		if(frameworkMessageService==null && SystemSwitch.kafkaIsEnabled()){
			frameworkMessageService = ReflectingUtils.getObjectByCls("com.dev.framework.service.systemService.kafka.FrameworkMessageServiceImpl");
		}
		return frameworkMessageService;
	}

	@Bean
	@Scope("singleton")
	public FrameworkLockService getFrameworkLockService() {
		FrameworkLockService result = null;
		String provider = SystemConfigProperties.getProperty("lock.provider", "mem");
		// Ignite is checked first, so lock.provider=ignite wins even when the zookeeper switch is
		// on.
		if(ProviderEnum.ignite.name().equals(provider)) {
			result = ReflectingUtils.getObjectByCls("com.dev.framework.service.systemService.ignite.FrameworkLockServiceImpl");
		}else if(ProviderEnum.zookeeper.name().equals(provider) || SystemSwitch.zookeeperIsEnabled()) {
			result = ReflectingUtils.getObjectByCls("com.dev.framework.service.systemService.zookeeper.FrameworkLockServiceImpl");
		}else {
			result = new FrameworkLockServiceImpl();
		}
		return result;
	}
	
	@Bean
	@Scope("singleton")
	public FrameworkAtomicLongService getFrameworkAtomicLongService() {
		FrameworkAtomicLongService result = null;
		String provider = SystemConfigProperties.getProperty("atomiclong.provider", ProviderEnum.mem.name());
		if(ProviderEnum.ignite.name().equals(provider)) {
			result = ReflectingUtils.getObjectByCls("com.dev.framework.service.systemService.ignite.FrameworkAtomicLongServiceImpl");
		}else if(ProviderEnum.zookeeper.name().equals(provider)) {
			result = ReflectingUtils.getObjectByCls("com.dev.framework.service.systemService.zookeeper.FrameworkAtomicLongServiceImpl");
		}else {
			result = new FrameworkAtomicLongServiceImpl();
		}
		return result;
	}
	
	@PostConstruct
	public void init() {
		if (SystemSwitch.fastdfsIsEnabled()) {
			FrameworkInit frameworkInit = ReflectingUtils
					.getObjectByCls("com.dev.framework.service.configure.FastdfsFrameworkInit");
			frameworkInit.init();
			// Added only after init returns, so an initializer whose init throws is never passed
			// to destroy.
			frameworkInitList.add(frameworkInit);
		}
	}

	@PreDestroy
	public void destroy() {
		// Initializers are destroyed in the order they were added.
		for (FrameworkInit frameworkInit : frameworkInitList) {
			frameworkInit.destroy();
		}
	}

}
