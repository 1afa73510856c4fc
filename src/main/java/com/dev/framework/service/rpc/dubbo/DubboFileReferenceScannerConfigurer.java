/*
 * Registers Dubbo ReferenceBean definitions for FileGateway services found under the configured
 * base packages. It copies the parent configurer's settings onto a
 * ClassPathDubboFileServiceScanner and names beans through DubboUtils.getRefName. A numeric suffix
 * is added when that name is already registered.
 */
package com.dev.framework.service.rpc.dubbo;

import com.alibaba.dubbo.config.spring.ReferenceBean;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanNameGenerator;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StringUtils;

public class DubboFileReferenceScannerConfigurer extends DubboReferenceScannerConfigurer {
	
	

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry beanDefinitionRegistry) throws BeansException {
        ClassPathDubboFileServiceScanner scanner = new ClassPathDubboFileServiceScanner(beanDefinitionRegistry);
        scanner.setAddToConfig(isAddToConfig());
        scanner.setAnnotationClass(getAnnotationClass());
        scanner.setMarkerInterface(getMarkerInterface());
        scanner.setResourceLoader(this.getApplicationContext());
        scanner.setBeanClass(ReferenceBean.class);
        scanner.setProperties(getProperties());
        scanner.setBeanNameGenerator(new BeanNameGenerator() {
            public String generateBeanName(BeanDefinition beanDefinition, BeanDefinitionRegistry registry) {
				String beanName = DubboUtils.getRefName(beanDefinition.getBeanClassName());
                int ii = 2, loop = 10000;
                // append a counter until the name is free, with a bounded number of attempts
                while((registry.containsBeanDefinition(beanName) && loop-->0)) {
                    // Each try appends the next counter value to the current candidate. If "x" is
                    // taken the next try is "x2", and if that is also taken, "x23". After 10000
                    // extra tries the last candidate is returned.
                    beanName = beanName + ii++;
                }
                return beanName;
            }
        });
        scanner.registerFilters();
        // The base package setting may list several packages separated by commas, semicolons or
        // whitespace, and each one is scanned.
        scanner.scan(StringUtils.tokenizeToStringArray(this.getBasePackage(), ConfigurableApplicationContext.CONFIG_LOCATION_DELIMITERS));

    }

    
}
