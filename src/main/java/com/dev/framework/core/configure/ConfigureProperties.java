package com.dev.framework.core.configure;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * The framework settings as an injectable bean (also usable with new).
 */
@Named
@Singleton
public class ConfigureProperties implements Configuration {

	@Override
	public String getProperty(String key) {
		// Delegates unchanged; what a missing key returns is decided by SystemConfigProperties.
		return SystemConfigProperties.getProperty(key);
	}

	@Override
	public String getProperty(String key, String defaultVal) {
		return SystemConfigProperties.getProperty(key, defaultVal);
	}
}
