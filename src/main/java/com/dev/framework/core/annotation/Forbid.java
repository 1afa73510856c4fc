package com.dev.framework.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标识RPC接口时禁用方法的命名注解
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Forbid {
	/**
	 * 获得禁用的方法
	 * @return 禁用的方法名
	 */
	String[] forbiddenMethods();
}
