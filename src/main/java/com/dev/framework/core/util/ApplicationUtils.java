/*
 * Keeps the Spring ApplicationContext in a static field once Spring calls setApplicationContext on
 * this bean, so static code can look up beans by type.
 */
package com.dev.framework.core.util;

import javax.inject.Named;
import javax.inject.Singleton;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Holds the Spring context for code that is not a bean.
 */
@Named
@Singleton
public class ApplicationUtils implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		ApplicationUtils.context = applicationContext;
	}

	public static ApplicationContext getContext() {
		return context;
	}

	/**
	 * Throws a NullPointerException if called before the context is set; getBean by type throws
	 * when no bean, or more than one bean, matches.
	 */
	public static <T> T getService(Class<T> cls) {
		return context.getBean(cls);
	}
}
