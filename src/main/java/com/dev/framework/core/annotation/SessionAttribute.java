/*
 * Runtime annotation for parameters, fields and methods that carries one required string value,
 * kept for lookup by reflection.
 */
package com.dev.framework.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Session属性的命名注解
 * @describe 此注解可作于参数、字段、方法上。
 */
@Target({ElementType.PARAMETER,ElementType.FIELD,ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface SessionAttribute {
	
	String value();
	
}
