/*
 * Builds the Curator ZooKeeper client when the ZooKeeper switch is on and returns null otherwise.
 * The client is created here but not started; FrameworkInitConfigure starts it at init and closes
 * it at destroy.
 */
package com.dev.framework.core.configure;

import com.dev.framework.core.util.SystemSwitch;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Scope;

/**
 * Zookeeper配置
 */
@org.springframework.context.annotation.Configuration
public class ZookeeperConfigure {
	
	
	@Bean(name = "curatorFramework")
	@Scope(ConfigurableBeanFactory.SCOPE_SINGLETON)
	public CuratorFramework getCuratorFramework() {
		CuratorFramework client = null;
		if(SystemSwitch.zookeeperIsEnabled()) {
			String connectionString = SystemConfigProperties.getProperty("zookeeper.connectionString", "127.0.0.1:2181");
			 // Retries up to 3 times, waiting a growing, randomized multiple of 1000 ms between
			 // attempts.
			 RetryPolicy retryPolicy = new ExponentialBackoffRetry(1000, 3);
			 client = CuratorFrameworkFactory.newClient(connectionString, retryPolicy);
		}
		return client;
	}
	

}
