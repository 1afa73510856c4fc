/*
 * Marks a type with one Class value that stays readable through reflection at runtime.
 */
package com.dev.framework.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 命名实体类类别
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityClass {
	Class<?> entityClass();
}
