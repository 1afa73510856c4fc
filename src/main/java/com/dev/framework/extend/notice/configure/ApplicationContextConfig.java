/*
 * Builds the single short-message service bean and picks its implementation from the
 * "shortmessage.provider" setting, which defaults to "baidu". For that value it creates the
 * HTTP-based implementation and passes it the injected task executor, so sends run off the
 * caller's thread.
 */
package com.dev.framework.extend.notice.configure;

import com.dev.framework.core.concurrent.TaskExecutor;
import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.extend.notice.service.BaiduShortMessageServiceImpl;
import com.dev.framework.extend.notice.service.ShortMessageService;

import javax.inject.Inject;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * 短信业务相关配置bean
 */
@Configuration
public class ApplicationContextConfig {
	@Inject
	private TaskExecutor taskExecutor;
	private static String SHORTMESSAGE_PROVIDER = "shortmessage.provider";
	
    @Bean(name = "shortMessageService") 
    @Scope("singleton")
    public ShortMessageService getShortMessageService(){
    	ShortMessageService shortMessageService = null;
    	String provider = SystemConfigProperties.getProperty(SHORTMESSAGE_PROVIDER, "baidu");
    	// Only the exact, case-sensitive value "baidu" selects an implementation. Any other value
    	// makes this method return null.
    	if("baidu".equals(provider)){
    		BaiduShortMessageServiceImpl tmpservice = new BaiduShortMessageServiceImpl();
    		tmpservice.setTaskExecutor(taskExecutor);
    		shortMessageService = tmpservice;
    	}
    	return shortMessageService;
    }
}
