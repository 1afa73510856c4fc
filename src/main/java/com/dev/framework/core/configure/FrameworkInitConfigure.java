/*
 * Starts and stops optional infrastructure as the container brings this singleton up and down,
 * with each step gated by a SystemSwitch flag. On startup it starts the Curator client, then
 * Ignite, then the Kafka pool. The last two are loaded by class name and recorded in the shared
 * list so that destroy can release them.
 */
package com.dev.framework.core.configure;

import com.dev.framework.core.util.ReflectingUtils;
import com.dev.framework.core.util.SystemSwitch;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.curator.framework.CuratorFramework;

@Named
@Singleton
public class FrameworkInitConfigure {
	
	@Inject
	private CuratorFramework curatorFramework = null;	
	
	/**
	 * This list is static, so it is shared by every instance and filled during init; destroy calls
	 * each entry in the order it was added, then empties it.
	 */
	private static List<FrameworkInit> frameworkInitList = new ArrayList<FrameworkInit>();
	
	
	@PostConstruct
	public void init(){
		// The client is used only when the switch is on, which matches ZookeeperConfigure building
		// a client only in that case.
		if(SystemSwitch.zookeeperIsEnabled()) {
			curatorFramework.start();
		}		
		if(SystemSwitch.igniteIsEnabled()) {	
			FrameworkInitConfigure.igniteInit();			
		}	
		if(SystemSwitch.kafkaIsEnabled()) {	
			FrameworkInit frameworkInit = ReflectingUtils.getObjectByCls("com.dev.framework.core.kafka.KafkaConnectionPool");
			frameworkInit.init();
			frameworkInitList.add(frameworkInit);
		}
	}
	
	
	@PreDestroy
	public void destroy(){
		if(SystemSwitch.zookeeperIsEnabled()) {
			curatorFramework.close();
		}
		for(FrameworkInit frameworkInit:frameworkInitList) {
			frameworkInit.destroy();
		}
		frameworkInitList.clear();
	}
	
	
	/**
	 * This method is static and adds to the static list, so a component started through an outside
	 * call is also destroyed with the others.
	 */
	public static void igniteInit() {
		FrameworkInit frameworkInit = ReflectingUtils.getObjectByCls("com.dev.framework.core.ignite.IgniteContext");
		frameworkInit.init();
		FrameworkInitConfigure.frameworkInitList.add(frameworkInit);
	}


	
	
}
