/*
 * Hooks the Dubbo scanner into Spring startup. Spring calls postProcessBeanDefinitionRegistry
 * before ordinary beans are created, so the reference definitions exist in time to be injected.
 * The configurer's fields are copied onto a fresh scanner, the bean class is fixed to
 * ReferenceBean, and bean names are chosen to avoid definitions already in the registry.
 * basePackage is required and is checked in afterPropertiesSet.
 */
package com.dev.framework.service.rpc.dubbo;

import com.alibaba.dubbo.config.spring.ReferenceBean;

import java.lang.annotation.Annotation;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.BeanNameGenerator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Registers a Dubbo reference bean for each gateway interface (@Gateway) found under
 * basePackage (several packages separated by ",; \t\n"). The reference beans are named by
 * DubboUtils.getRefName and get the given properties (e.g. check, timeout, version, group,
 * cluster, protocol, url) besides the interface name.
 */
public class DubboReferenceScannerConfigurer implements BeanDefinitionRegistryPostProcessor, ApplicationContextAware, InitializingBean {

	private String basePackage;

	private boolean addToConfig = true;

	private Class<? extends Annotation> annotationClass;

	private Class<?> markerInterface;

	private Map<String, Object> properties;

	/**
	 * Set through ApplicationContextAware and handed to the scanner as its resource loader, which
	 * supplies the class loader and classpath lookup.
	 */
	private ApplicationContext applicationContext;

	@Override
	public void afterPropertiesSet() throws Exception {
		// Fails startup early when no package to scan was configured.
		Assert.notNull(this.basePackage, "Property 'basePackage' is required");
	}

	@Override
	public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry beanDefinitionRegistry) throws BeansException {
		ClassPathDubboServiceScanner scanner = new ClassPathDubboServiceScanner(beanDefinitionRegistry);
		scanner.setAddToConfig(isAddToConfig());
		scanner.setAnnotationClass(getAnnotationClass());
		scanner.setMarkerInterface(getMarkerInterface());
		scanner.setResourceLoader(this.getApplicationContext());
		// Every scanned definition becomes this class, with the interface name passed as a
		// property.
		scanner.setBeanClass(ReferenceBean.class);
		scanner.setProperties(getProperties());
		scanner.setBeanNameGenerator(new BeanNameGenerator() {
			public String generateBeanName(BeanDefinition beanDefinition, BeanDefinitionRegistry registry) {
				// Starts from DubboUtils.getRefName of the interface name; a name not yet in the
				// registry is returned as is.
				String beanName = DubboUtils.getRefName(beanDefinition.getBeanClassName());
				int ii = 2, loop = 10000;
				// a local bean of the same name keeps its name: the reference gets a counter
				while ((registry.containsBeanDefinition(beanName) && loop-- > 0)) {
					// Each taken name gets the next counter appended to the last tried name; for
					// example, if N is taken and N2 is free, the result is N2. The && checks the
					// registry first, so loop counts only taken names and ends the search after
					// 10000 of them.
					beanName = beanName + ii++;
				}
				return beanName;
			}
		});
		// Filters are built from the annotation class and marker interface set above, so this call
		// must come after those setters and before scan.
		scanner.registerFilters();
		// Splits on commas, semicolons and whitespace and drops empty tokens; for example, "a.b,
		// c.d" scans a.b and c.d.
		scanner.scan(StringUtils.tokenizeToStringArray(this.getBasePackage(), ConfigurableApplicationContext.CONFIG_LOCATION_DELIMITERS));
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
		// nothing to do: the definitions are registered in postProcessBeanDefinitionRegistry
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public String getBasePackage() {
		return basePackage;
	}

	public void setBasePackage(String basePackage) {
		this.basePackage = basePackage;
	}

	public boolean isAddToConfig() {
		return addToConfig;
	}

	public void setAddToConfig(boolean addToConfig) {
		this.addToConfig = addToConfig;
	}

	public Class<? extends Annotation> getAnnotationClass() {
		return annotationClass;
	}

	public void setAnnotationClass(Class<? extends Annotation> annotationClass) {
		this.annotationClass = annotationClass;
	}

	public Class<?> getMarkerInterface() {
		return markerInterface;
	}

	public void setMarkerInterface(Class<?> markerInterface) {
		this.markerInterface = markerInterface;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

}
