/*
 * Loads a class by name and creates it through the first public constructor whose parameter count
 * and types fit the given arguments. Any failure, including having no fitting constructor, is
 * rethrown as a RuntimeException.
 */
package com.dev.framework.core.util;

import java.lang.reflect.Constructor;

/**
 * Creates objects by class name.
 */
public class ReflectingUtils {

	public static <T> T getObjectByCls(String className) {
		return getObjectByCls(className, new Object[0]);
	}

	/**
	 * Uses the public constructor whose parameters accept the given arguments.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getObjectByCls(String className, Object[] args) {
		try {
			Class<?> cls = Class.forName(className);
			// getConstructors returns constructors in no fixed order, so when several fit, which
			// one is used is not fixed.
			for (Constructor<?> constructor : cls.getConstructors()) {
				Class<?>[] types = constructor.getParameterTypes();
				if (types.length != args.length) {
					continue;
				}
				boolean match = true;
				for (int i = 0; i < types.length && match; i++) {
					// A null argument fits any non-primitive parameter; otherwise
					// isAssignableValue decides, which also lets a boxed Integer fit an int
					// parameter.
					match = args[i] == null ? !types[i].isPrimitive()
							: org.springframework.util.ClassUtils.isAssignableValue(types[i], args[i]);
				}
				if (match) {
					return (T) constructor.newInstance(args);
				}
			}
			throw new NoSuchMethodException(className + " has no constructor for the arguments");
		} catch (Exception e) {
			throw new RuntimeException("create " + className + " failed: " + e.getMessage(), e);
		}
	}
}
