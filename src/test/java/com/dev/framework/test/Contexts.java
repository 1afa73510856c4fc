package com.dev.framework.test;

import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Builds the Spring context of the start (framework-context.xml, as web.xml's DispatcherServlet does).
 */
public class Contexts {

	public static XmlWebApplicationContext start() {
		XmlWebApplicationContext context = new XmlWebApplicationContext();
		// The mock servlet context lets a web application context refresh outside a container.
		context.setServletContext(new MockServletContext());
		context.setConfigLocation("classpath:framework-context.xml");
		context.refresh();
		return context;
	}
}
