/*
 * Contract for turning objects into JSON text and back, by class or by generic Type.
 */
package com.dev.framework.core.json;

import java.lang.reflect.Type;

public interface FrameworkJsonService {
	String toJson(Object src);
	<T> T fromJson(String json, Class<T> classOfT);
	<T> T fromJson(String json, Type typeOfT);
}
