/*
 * Contract for reading string properties by key, with an optional fallback default.
 */
package com.dev.framework.core.configure;

/**
 * 专对properties配置文件处理
 *
 */
public interface Configuration {
	
	String getProperty(String key);
	    
    String getProperty(String key, String defaultVal);
   
}
