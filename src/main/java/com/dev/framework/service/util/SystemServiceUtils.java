/*
 * Shortcuts that look up the cache service, the JSON serializer and the framework JSON service by
 * type through ApplicationUtils. Each call does a new lookup, so callers need no injected fields.
 */
package com.dev.framework.service.util;

import com.dev.framework.core.json.FrameworkJsonService;
import com.dev.framework.core.json.JsonSerializer;
import com.dev.framework.core.util.ApplicationUtils;
import com.dev.framework.service.systemService.FrameworkCacheService;

public class SystemServiceUtils {

	public static FrameworkCacheService getFrameworkCacheService() {
		return ApplicationUtils.getService(FrameworkCacheService.class);
	}

	public static JsonSerializer getJsonSerializer() {
		return ApplicationUtils.getService(JsonSerializer.class);
	}

	public static FrameworkJsonService getFrameworkJsonService() {
		return ApplicationUtils.getService(FrameworkJsonService.class);
	}
}
