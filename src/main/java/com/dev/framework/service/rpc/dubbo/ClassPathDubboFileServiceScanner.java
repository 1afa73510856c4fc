/*
 * Narrows the parent Dubbo service scanner to FileGateway classes. Each candidate bean's class is
 * loaded, and the bean is accepted only if FileGateway is declared on that class itself rather
 * than inherited.
 */
package com.dev.framework.service.rpc.dubbo;

import com.dev.framework.core.annotation.FileGateway;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;

public class ClassPathDubboFileServiceScanner extends ClassPathDubboServiceScanner {
	
	
	public ClassPathDubboFileServiceScanner(BeanDefinitionRegistry registry) {
		super(registry);
	}


	@Override
	protected boolean hasGatewayAnnotation(String beanName, BeanDefinition beanDefinition){
    	try {
			String beanClassName = beanDefinition.getBeanClassName();
			// A class that cannot be loaded stops the scan with an unchecked exception instead of
			// being skipped.
			Class<?> beanClass = Class.forName(beanClassName);
			FileGateway[] gateways = beanClass.getDeclaredAnnotationsByType(FileGateway.class);
			if(gateways == null || gateways.length <= 0) {
				return false;
			} else {
				return true;
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		
	}

}
