package com.dev.framework.core.util;

import com.dev.framework.core.annotation.SessionAttribute;
import com.dev.framework.core.json.FrameworkJsonService;
import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.session.FrameworkSession;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.springframework.aop.support.AopUtils;
import org.springframework.util.ClassUtils;

/**
 * Reflection helpers of the service gateway: the interface methods of a service and the conversion of
 * request values into a method's arguments.
 */
public class Helper {

	public static List<Method> getAllInterfaceMethods(Object target) {
		return getAllInterfaceMethods(target.getClass());
	}

	/**
	 * The methods of every interface the class (or the interface itself) declares or inherits.
	 */
	public static List<Method> getAllInterfaceMethods(Class<?> clazz) {
		List<Method> result = new ArrayList<Method>();
		// An interface is used as is; for a class, the interfaces of its superclasses are included
		// too.
		Class<?>[] interfaces = clazz.isInterface() ? new Class<?>[] { clazz } : ClassUtils.getAllInterfacesForClass(clazz);
		for (Class<?> c : interfaces) {
			// getMethods also returns super-interface methods, so the list can hold the same
			// method more than once.
			result.addAll(Arrays.asList(c.getMethods()));
		}
		return result;
	}

	/**
	 * The arguments of method from a JSON array of values in parameter order; a @SessionAttribute
	 * parameter takes no array element when hasSessionAttribute is set, and is filled from the session
	 * (the given one, else the current one).
	 */
	public static Object[] json2ObjectArray(FrameworkJsonService frameworkJsonService, JSONArray array, Method method,
			int length, FrameworkSession frameworkSession, boolean hasSessionAttribute, Object service) {
		// Parameter names and annotations are read from the implementation, not from the interface
		// method.
		Method realMethod = getTargetMethod(service, method);
		Parameter[] parameters = realMethod.getParameters();
		Object[] result = new Object[parameters.length];
		int index = 0;
		for (int i = 0; i < parameters.length; i++) {
			SessionAttribute sessionAttribute = parameters[i].getAnnotation(SessionAttribute.class);
			// index does not advance here, so session parameters take no array element. For (a,
			// @SessionAttribute u, b) with [1,2], a=1, u comes from the session and b=2.
			if (hasSessionAttribute && sessionAttribute != null) {
				result[i] = getSessionValue(frameworkSession, sessionAttribute.value());
			} else if (index < length) {
				Object value = array.isNull(index) ? null : array.get(index);
				// Every value is turned back into text and parsed as JSON for the parameter's
				// type, so generic types keep their arguments.
				result[i] = toObject(frameworkJsonService, value == null ? null : value.toString(), parameters[i].getParameterizedType());
				index++;
			}
		}
		return result;
	}

	/**
	 * The arguments of method from request values named like its parameters.
	 */
	public static Object[] parameterMap2ObjectArray(FrameworkJsonService frameworkJsonService, Map<String, String> params,
			Method method, Object service) {
		Parameter[] parameters = getTargetMethod(service, method).getParameters();
		Object[] result = new Object[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			SessionAttribute sessionAttribute = parameters[i].getAnnotation(SessionAttribute.class);
			if (sessionAttribute != null) {
				// Always taken from the current session; there is no session argument on this
				// path.
				result[i] = getSessionValue(null, sessionAttribute.value());
			} else {
				// Parameter.getName gives real names only when compiled with -parameters;
				// otherwise it gives arg0, arg1, and so on.
				result[i] = toObject(frameworkJsonService, params.get(parameters[i].getName()), parameters[i].getParameterizedType());
			}
		}
		return result;
	}

	private static Object toObject(FrameworkJsonService frameworkJsonService, String value, Type type) {
		if (value == null) {
			return null;
		}
		// Strings are passed through raw, so a String parameter needs no JSON quotes.
		if (type == String.class) {
			return value;
		}
		return frameworkJsonService.fromJson(value, type);
	}

	private static Object getSessionValue(FrameworkSession frameworkSession, String key) {
		FrameworkSession session = frameworkSession != null ? frameworkSession
				: CurrentSessionStoreFactory.getCurrentSessionStore().getCurrentSession();
		return session == null ? null : session.getAttribute(key);
	}

	/**
	 * Whether the target's class extends a generic class.
	 */
	public static boolean isParameterizedType(Object target) {
		return AopUtils.getTargetClass(target).getGenericSuperclass() instanceof ParameterizedType;
	}

	/**
	 * The method of the target's own class that implements method (it keeps the parameter names and
	 * annotations of the implementation).
	 */
	public static Method getTargetMethod(Object target, Method method) {
		Class<?> targetClass = AopUtils.getTargetClass(target);
		Method specific = ClassUtils.getMostSpecificMethod(method, targetClass);
		if (specific != method) {
			return specific;
		}
		// Fallback matches by name and parameter count only. Between overloads with the same
		// count, the first non-bridge method in getMethods order wins.
		for (Method m : targetClass.getMethods()) {
			if (m.getName().equals(method.getName()) && m.getParameterCount() == method.getParameterCount() && !m.isBridge()) {
				return m;
			}
		}
		return method;
	}

	/**
	 * Fills the @SessionAttribute parameters of method from the current session.
	 */
	public static void setValueForParam(Method method, Object[] parameters) {
		Parameter[] params = method.getParameters();
		// Bounded by the shorter array, so a short argument array is filled only as far as it
		// reaches.
		for (int i = 0; i < params.length && i < parameters.length; i++) {
			SessionAttribute sessionAttribute = params[i].getAnnotation(SessionAttribute.class);
			if (sessionAttribute != null) {
				parameters[i] = getSessionValue(null, sessionAttribute.value());
			}
		}
	}
}
