/*
 * Wraps every public method in a class under a com...service package and logs its entry, its
 * arguments as JSON, up to 500 characters of its result, and the elapsed time from a Perf4J Log4J
 * stop watch. Logging happens only when log.service.open is true, INFO is enabled,
 * ServiceAspectUtil treats the call as a service call, and neither the class nor the method has
 * DisabledLog. In every other case the call just proceeds. Order 50 is the lowest order of the
 * three aspects, so Spring runs this advice outside the session and validation advice.
 */
package com.dev.framework.service.aspect;

import com.dev.framework.core.annotation.DisabledLog;
import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.json.FrameworkJsonService;
import com.dev.framework.service.util.ServiceAspectUtil;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.perf4j.StopWatch;
import org.perf4j.log4j.Log4JStopWatch;
import org.springframework.core.annotation.Order;

/**
 * 记录service方法进入时的参数,和结果,进入,离开时间;
 *
 */
@Aspect
@Named
@Singleton
@Order(50)
public class ServiceLogAspect {
	private static final Log logger = LogFactory.getLog(ServiceLogAspect.class);
	@Inject
    private FrameworkJsonService frameworkJsonService = null;


    @Pointcut("execution(public * com..service..*.*(..))")
    private void serviceMethod() {
    }

	@Around("serviceMethod()")
	public Object serviceLogAround(ProceedingJoinPoint joinPoint) throws Throwable {
		// The property defaults to false, so logging stays off unless it is set to true, in any
		// letter case.
		if (!Boolean.valueOf(SystemConfigProperties.getProperty("log.service.open", "false"))) {
			return joinPoint.proceed();
		}
		if (!logger.isInfoEnabled()) {
			return joinPoint.proceed();
		}
		if (!ServiceAspectUtil.isServiceCall(joinPoint)) {
			return joinPoint.proceed();
		}
		Class<?> beanClass = joinPoint.getSignature().getDeclaringType();
		String className = beanClass.getSimpleName();
		if (beanClass.getAnnotation(DisabledLog.class) != null) {
			return joinPoint.proceed();
		}
		String methodName = joinPoint.getSignature().getName();
		MethodSignature signature = (MethodSignature) joinPoint.getSignature();
		Method method = signature.getMethod();
		if (method.getAnnotation(DisabledLog.class) != null) {
			return joinPoint.proceed();
		}
		logger.info("进入服务 : " + className + " 的方法 : " + methodName);
		StopWatch stopWatch = new Log4JStopWatch();
		stopWatch.start();
		// For UserService only the entry and exit lines are logged, never its arguments or result.
		if (!"UserService".equals(className) && method.getAnnotation(DisabledLog.class) == null) {
			Object[] tmpArgs = joinPoint.getArgs();
			if (tmpArgs != null) {
				for (int i = 0; i < tmpArgs.length; i++) {
					// A non-serializable argument is written as its class name, so the JSON output
					// shows that name instead of the object.
					if (tmpArgs[i] != null && !(tmpArgs[i] instanceof Serializable)) {
						tmpArgs[i] = tmpArgs[i].getClass().getName();
					}
				}
			}
			logger.info("调用服务的参数 : " + frameworkJsonService.toJson(tmpArgs));
		}
		Object obj = joinPoint.proceed();
		// File and InputStream results are not logged. Any other result is logged through
		// toString, and null is logged as an empty string.
		if (!"UserService".equals(className) && method.getAnnotation(DisabledLog.class) == null && !(obj instanceof File) && !(obj instanceof InputStream)) {
			StringBuilder sb = new StringBuilder();
			sb.append(obj == null ? "" : obj.toString());
			// At most 500 characters are kept: a 1200-character result logs characters 0 to 499,
			// and a 30-character result logs all 30.
			logger.info("从服务返回的结果 : " + sb.substring(0, sb.length() > 500 ? 500 : sb.length()));
		}
		stopWatch.stop(className + " " + methodName);
		logger.info("离开服务 : " + className + " 的方法 : " + methodName + ",耗时:" + stopWatch.getElapsedTime() + "ms");
		return obj;
	}

}
