/*
 * Runtime container that holds repeated SQL annotations on one method, since SQL names it as its
 * @Repeatable container.
 */
package com.dev.framework.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * MultiSQL命名注解
 * @describe 此注解支持SQL的跨数据库类型配置
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MultiSQL {

	SQL[] value();
}
