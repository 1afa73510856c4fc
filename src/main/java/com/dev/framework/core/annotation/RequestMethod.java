/*
 * Runtime method annotation carrying an array of RequestMethodEnum values.
 */
package com.dev.framework.core.annotation;

import com.dev.framework.core.enums.RequestMethodEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 允许请求的方法
 * @describe 可作用于controller层方法上，可实现准确的查找
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RequestMethod {
	/**
	 * Has no default, so each use must list its values; an empty array is also accepted.
	 */
	RequestMethodEnum[] value();
}
