/*
 * Tells whether an advised method's declaring type has a simple name ending in "Service".
 */
package com.dev.framework.service.util;

import java.util.regex.Pattern;

import org.aspectj.lang.ProceedingJoinPoint;

public class ServiceAspectUtil {

	private static final Pattern pattern = Pattern.compile(".+Service");

	public static boolean isServiceCall(final ProceedingJoinPoint joinPoint) {
		String className = joinPoint.getSignature().getDeclaringType().getSimpleName();
		// matches() needs the whole name to fit: "UserService" passes, while "Service" (nothing
		// before it) and "UserServiceImpl" fail.
		return pattern.matcher(className).matches();
	}

}
