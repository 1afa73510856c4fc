package com.dev.framework.core.datasource;

import com.dev.framework.core.configure.SystemConfigProperties;

/**
 * The data source name of the current thread, set around each service call and read by the routing
 * data source. The name comes from the setting "datasource.&lt;interface&gt;.&lt;method&gt;", else
 * "datasource.&lt;interface&gt;"; without either it is null (the default data source).
 */
public class DBContextHolder {

	private static final ThreadLocal<String> dbType = new ThreadLocal<String>();

	public static void setDBTypeByService(String serviceName, String methodName) {
		// The method-level key wins and the interface-level value is only its default; both
		// lookups always run.
		String name = SystemConfigProperties.getProperty("datasource." + serviceName + "." + methodName,
				SystemConfigProperties.getProperty("datasource." + serviceName));
		if (name == null) {
			// Clears any name left by an earlier call on this thread, so the call falls back to
			// the default data source.
			dbType.remove();
		} else {
			dbType.set(name);
		}
	}

	public static String getDBType() {
		return dbType.get();
	}

	public static void clearDBType() {
		dbType.remove();
	}
}
