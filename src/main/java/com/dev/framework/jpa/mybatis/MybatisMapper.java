/*
 * Declares a way to obtain a MyBatis mapper for a given interface.
 */
package com.dev.framework.jpa.mybatis;

public interface MybatisMapper {
	public Object mapper(Class clazz) ;
}
