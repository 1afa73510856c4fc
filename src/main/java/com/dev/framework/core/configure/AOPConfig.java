package com.dev.framework.core.configure;

import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * AOP配置
 */
@org.springframework.context.annotation.Configuration
@EnableAspectJAutoProxy
public class AOPConfig {

}
