/*
 * Defines the Gson bean and selects the FrameworkJsonService implementation. Gson writes nulls and
 * transient fields, skips static fields, keeps Java field names unchanged and formats Date values
 * through GsonDateAdapter.
 */
package com.dev.framework.core.configure;

import com.dev.framework.core.annotation.Not2Front;
import com.dev.framework.core.json.FrameworkJsonService;
import com.dev.framework.core.util.GsonDateAdapter;
import com.dev.framework.core.util.ReflectingUtils;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.Date;

import javax.inject.Singleton;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Scope;

@org.springframework.context.annotation.Configuration
public class JsonConfigure {

	@Bean
	@Singleton
	public Gson getGson() {
		// 自定义Not2Front注解排除
		ExclusionStrategy myExclusionStrategy = new ExclusionStrategy() {

			@Override
			public boolean shouldSkipField(FieldAttributes fa) {
				// This strategy is registered only for serialization, so fields marked Not2Front
				// are left out of JSON output but are still filled when parsing.
				Not2Front not2Front = fa.getAnnotation(Not2Front.class);
				return (not2Front != null);
			}

			@Override
			public boolean shouldSkipClass(Class<?> clazz) {
				// No whole class is excluded; filtering happens per field only.
				return false;
			}
		};

		
		// Gson实例化
		return new GsonBuilder()
				// 允许序列化transient的字段
				.excludeFieldsWithModifiers(Modifier.STATIC)
				// 忽略用Not2Front注解修饰的字段(在将对象序列化为json时忽略)
				.addSerializationExclusionStrategy(myExclusionStrategy)
				// 名称策略
				.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
				// 注册日期处理值
				.registerTypeAdapter(Date.class, new GsonDateAdapter())
				// 序列化null值
				.serializeNulls()
				.create();
	}
	
	@Bean
	@Scope(ConfigurableBeanFactory.SCOPE_SINGLETON)
	public FrameworkJsonService getFrameworkJsonService() {
		FrameworkJsonService frameworkJsonService = null;
		String jsonProvider = SystemConfigProperties.getProperty("json.provider", "gson");	
		// Only the exact value "jackson" picks Jackson. Any other value, including the unset
		// default "gson", picks the Gson-based service, and both are created by reflection from
		// the class name.
		if("jackson".equals(jsonProvider)) {
			frameworkJsonService = ReflectingUtils.getObjectByCls("com.dev.framework.core.json.JacksonFrameworkJsonServiceImpl");				
		}else {
			frameworkJsonService = ReflectingUtils.getObjectByCls("com.dev.framework.core.json.GsonFrameworkJsonServiceImpl");			
		}
		return frameworkJsonService;
	}
}
