/*
 * Repeatable runtime method annotation pairing an SQL string with a target database kind and a
 * dynamic flag.
 */
package com.dev.framework.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * SQL命名注解
 * @describe 此注解作用于方法上，用于跨数据库类型配置
 */
@Repeatable(MultiSQL.class)
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SQL {

	/**
	 * Only these two database kinds can be named.
	 */
	static enum DBEnum{
		MYSQL,
		ORACLE
	}

	/**
	 * Required, so each use picks MYSQL or ORACLE.
	 */
	DBEnum database();

	/**
	 * 是否是动态语句
	 * @return 是否动态
	 */
	boolean isDynamic() default false;

	String sql();
}
