package com.dev.framework.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 文件网关的命名注解，本注解作为Gateway注解的子支，可以提升注解区分度
 * @describe 一个文件网关应该是一个接口，提供用于从文件系统中向某个目的地写文件的方法。
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Gateway
public @interface FileGateway {
	
}
