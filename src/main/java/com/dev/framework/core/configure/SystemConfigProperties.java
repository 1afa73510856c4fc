/*
 * Reads the file once, during class initialization, into a static Properties. Each lookup checks
 * System properties again, so a system property set later still takes precedence.
 */
package com.dev.framework.core.configure;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 框架配置: frameworkConfig.properties (classpath). A JVM system property of the same key overrides the file's value.
 */
public class SystemConfigProperties {

	private static final Log logger = LogFactory.getLog(SystemConfigProperties.class);

	public static final String CONFIG_FILE = "frameworkConfig.properties";

	/**
	 * load never throws: a missing or unreadable file leaves this empty, and lookups then rely on
	 * system properties and defaults.
	 */
	private static final Properties properties = load();

	private static Properties load() {
		Properties result = new Properties();
		// getResourceAsStream gives null when the file is absent; try-with-resources closes the
		// stream otherwise.
		try (InputStream in = SystemConfigProperties.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
			if (in == null) {
				logger.warn("there is no " + CONFIG_FILE + " on the classpath");
			} else {
				// Reading through a UTF-8 reader keeps non-ASCII values intact, where
				// Properties.load on a raw stream would assume ISO-8859-1.
				result.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			logger.error("read " + CONFIG_FILE + " failed", e);
		}
		return result;
	}

	/**
	 * Returns null when the key is absent.
	 */
	public static String getProperty(String key) {
		String value = System.getProperty(key);
		return value != null ? value : properties.getProperty(key);
	}

	public static String getProperty(String key, String defaultVal) {
		String value = getProperty(key);
		// The default applies only when the key is in neither source; an empty string value is
		// returned as is.
		return value != null ? value : defaultVal;
	}
}
