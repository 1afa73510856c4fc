/*
 * Implements the JSON contract with one Gson instance built when the object is created and reused
 * for every call. Any Gson failure is rethrown as FrameworkJsonException with the original
 * exception as cause. The builder skips static fields, hides fields annotated Not2Front when
 * writing, keeps Java field names unchanged, writes null fields and NaN or infinite numbers, and
 * handles Date through GsonDateAdapter.
 */
package com.dev.framework.core.json;

import com.dev.framework.core.annotation.Not2Front;
import com.dev.framework.core.util.GsonDateAdapter;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Date;

public class GsonFrameworkJsonServiceImpl implements FrameworkJsonService {

	private Gson gson = genGson();

	public String toJson(Object src) {
		try {
			return gson.toJson(src);
		} catch (Exception e) {
			throw new FrameworkJsonException("json序列化失败", e);
		}
	}

	public <T> T fromJson(String json, Class<T> classOfT) {
		try {
			return gson.fromJson(json, classOfT);
		} catch (Exception e) {
			throw new FrameworkJsonException("json反序列化失败", e);
		}
	}

	public <T> T fromJson(String json, Type typeOfT) {
		try {
			return gson.fromJson(json, typeOfT);
		} catch (Exception e) {
			throw new FrameworkJsonException("json反序列化失败", e);
		}
	}

	private Gson genGson() {
		ExclusionStrategy myExclusionStrategy = new ExclusionStrategy() {
			/**
			* Determines if the class should be skipped.
			*/
			public boolean shouldSkipClass(Class<?> clazz) {
				return false;
			}

			/**
			* Determines if the field is to be serialized.
			*/
			public boolean shouldSkipField(FieldAttributes fa) {
				// The strategy is registered for serialization only, so a Not2Front field is still
				// filled when reading JSON.
				Not2Front not2Front = fa.getAnnotation(Not2Front.class);
				return not2Front != null;
			}
		};
		// serializeNulls makes null fields appear as explicit nulls instead of being omitted.
		return new GsonBuilder()
				.excludeFieldsWithModifiers(Modifier.STATIC)
				.addSerializationExclusionStrategy(myExclusionStrategy)
				.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
				.serializeSpecialFloatingPointValues()
				.registerTypeAdapter(Date.class, new GsonDateAdapter())
				.serializeNulls().create();
	}

}
