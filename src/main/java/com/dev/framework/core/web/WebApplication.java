/*
 * Boots an embedded Tomcat from SystemConfigProperties, where the port, webapp directory and base
 * directory each have a default. It mounts the webapp at the root context, and the main thread
 * blocks until the server stops.
 */
package com.dev.framework.core.web;

import com.dev.framework.core.configure.SystemConfigProperties;

import java.io.File;

import org.apache.catalina.startup.Tomcat;

/**
 * Starts the web application (webapp/WEB-INF/web.xml) in an embedded Tomcat on server.port.
 */
public class WebApplication {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(SystemConfigProperties.getProperty("server.port", "8080"));
		String webappDir = SystemConfigProperties.getProperty("server.webapp", "src/main/webapp");
		final Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(SystemConfigProperties.getProperty("server.basedir", "target/tomcat")).getAbsolutePath());
		tomcat.setPort(port);
		// getConnector creates the default connector on the port set above, so the port must be
		// set first.
		tomcat.getConnector();
		tomcat.addWebapp("", new File(webappDir).getAbsolutePath());
		// The shutdown hook stops and destroys Tomcat when the JVM exits, for example on an
		// interrupt signal.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				tomcat.stop();
				tomcat.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		tomcat.start();
		// Blocks the main thread until the server receives its shutdown command.
		tomcat.getServer().await();
	}
}
