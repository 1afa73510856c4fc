/*
 * Dispatches calls to service beans by method name: callService and callRestfulService find the
 * target Method on the bean's interfaces, require a Gateway or FileGateway annotation, run
 * hasPermission, turn request parameters into arguments and invoke the method by reflection.
 * Lookups and annotation checks memoize results in the shared StaticCache under string keys built
 * from this class name, the helper's name and its arguments. hasPermission first rejects methods
 * named in a Forbid annotation, then lets AllowAnonymous methods through, and otherwise requires
 * an authenticated session whose Shiro session holds a matching permission string. For each
 * non-consumer-side invocation, DBContextHolder is set just before the call and cleared just after
 * it.
 */
package com.dev.framework.core.util;

import com.dev.framework.core.annotation.AllowAnonymous;
import com.dev.framework.core.annotation.DisabledLog;
import com.dev.framework.core.annotation.FileGateway;
import com.dev.framework.core.annotation.Forbid;
import com.dev.framework.core.annotation.Gateway;
import com.dev.framework.core.annotation.SessionAttribute;
import com.dev.framework.core.datasource.DBContextHolder;
import com.dev.framework.core.enums.RequestMethodEnum;
import com.dev.framework.core.exception.NoLogonException;
import com.dev.framework.core.exception.PermissionException;
import com.dev.framework.core.json.FrameworkJsonService;
import com.dev.framework.core.rpc.StaticContext;
import com.dev.framework.core.session.FrameworkSession;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.el.MethodNotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.json.JSONArray;
import org.json.JSONException;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.MethodInvocationException;

public class ServiceUtils {

	/**
	 * Used by callService and callRestfulService; hasPermission and checkForbiddenMethod log
	 * through the Log passed to them instead.
	 */
	public static final Log logger = LogFactory.getLog(ServiceUtils.class);
	
	/**
	 * 获取服务的Method
	 * 
	 * @param target
	 *            服务对象
	 * @param methodName
	 *            方法名
	 */
	public static Method getInvokeMethod(Object target, String methodName) {
		// The key holds the runtime class and the method name but no parameter types, so
		// overloaded interface methods share one entry and the first one found is the one
		// returned.
		String key = String.format("class:%s_method:%s_param:%s,%s", ServiceUtils.class.getName(), "getInvokeMethod",
				target.getClass().getName(), methodName);
		Method result = (Method) StaticCache.getInstance().get(key);
		// Misses are not cached: when no method matches, result stays null and every later call
		// scans the interfaces again.
		if (result == null) {
			// 获取该类型所有接口声明的方法
			List<Method> methodList = Helper.getAllInterfaceMethods(target);
			for (Method method : methodList) {
				if (!methodName.equals(method.getName())) {
					continue;
				}
				result = method;
				StaticCache.getInstance().put(key, result);
				break;
			}
		}
		return result;
	}
	
	public static Method getInvokeMethodWithoutSessionAttr(Object target, String methodName, int paramsNum) {
		return getInvokeMethodWithoutSessionAttrWithClass(target.getClass(), methodName, paramsNum);
	}
	
	/**
	 * 获取服务的Method(按方法名和参数个数匹配)
	 * @param clazz
	 * @param methodName
	 * @param paramsNum
	 */
	public static Method getInvokeMethodWithoutSessionAttrWithClass(Class<?> clazz, String methodName, int paramsNum) {
		String key = String.format("class:%s_method:%s_param:%s,%s,%s", ServiceUtils.class.getName(), "getInvokeMethodWithoutSessionAttr",
				clazz.getName(), methodName, paramsNum );
		Method result = (Method) StaticCache.getInstance().get(key);
		if (result == null) {
			// 获取该类型所有接口声明的方法
			List<Method> methodList = Helper.getAllInterfaceMethods(clazz);
			for (Method method : methodList) {
				// Matches on both name and arity, e.g. with paramsNum 2 a method query(String) is
				// skipped and query(String, int) is taken.
				if (!methodName.equals(method.getName()) || paramsNum != method.getParameterCount())
					continue;
				result = method;
				StaticCache.getInstance().put(key, result);
				break;
			}
		}
		return result;
	}

	/**
	 * 判断接口是否声明了网关注解(Gateway 或 FileGateway)
	 * 
	 * @param clazz
	 */
	public static boolean hasGatewayAnnotation(Class<?> clazz) {
		String key = String.format("class:%s_method:%s_param:%s", ServiceUtils.class.getName(),
				"hasGatewayAnnotation", clazz.getName());
		Boolean result = (Boolean) StaticCache.getInstance().get(key);
		// Only a true result is stored; when no interface carries either annotation the check runs
		// again on every call.
		if (result == null) {
			result = false;
			Class<?>[] allInterfaceClass = null;
			// An interface is checked as itself; for a class only its directly implemented
			// interfaces are checked, not the class's own annotations or interfaces of its
			// superclasses.
			if (clazz.isInterface()) {
				allInterfaceClass = new Class<?>[] { clazz };
			} else {
				allInterfaceClass = clazz.getInterfaces();
			}
			for (Class<?> c : allInterfaceClass) {
				Gateway[] gwArr = c.getAnnotationsByType(Gateway.class);
				if (gwArr != null && gwArr.length > 0) {
					result = true;
					StaticCache.getInstance().put(key, result);
					break;
				}
				FileGateway[] fgwArr = c.getDeclaredAnnotationsByType(FileGateway.class);
				if (fgwArr != null && fgwArr.length > 0) {
					result = true;
					StaticCache.getInstance().put(key, result);
					break;
				}
			}
		}
		return result;
	}
	
	public static boolean hasGatewayAnnotation(Object obj) {
		return hasGatewayAnnotation(obj.getClass());
	}

	/**
	 * 是否允许匿名访问的服务
	 * 
	 * @param object
	 * @param method
	 */
	public static boolean hasAllowAnonymousAnnotation(Object object, Method method) {
		// Keyed by method name only, so overloads of one name share a single cached answer.
		String key = String.format("class:%s_method:%s_param:%s,%s", ServiceUtils.class.getName(),
				"hasAllowAnonymousAnnotation", object.getClass().getName(), method.getName());
		Boolean result = (Boolean) StaticCache.getInstance().get(key);
		if (result == null) {
			result = false;
			// A method-level AllowAnonymous is checked first and cached at once.
			if (method.getAnnotation(AllowAnonymous.class) != null) {
				StaticCache.getInstance().put(key, true);
				return true;
			}
			Class<?>[] allInterfaceClass = object.getClass().getInterfaces();
			// An AllowAnonymous declared on any implemented interface opens every method of the
			// bean to anonymous calls.
			for (Class<?> c : allInterfaceClass) {
				AllowAnonymous[] anArr = c.getDeclaredAnnotationsByType(AllowAnonymous.class);
				if (anArr != null && anArr.length > 0) {
					result = true;
					StaticCache.getInstance().put(key, result);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * 判断该用户是否拥有该服务的访问权限(用于服务拦截)
	 * 
	 * @param object
	 * @param method
	 * @param type
	 * @param logger
	 * @param frameworkSession
	 */
	public static boolean hasPermission(Object object, Method method, String type, Log logger, FrameworkSession frameworkSession) throws PermissionException, NoLogonException {
		String methodName = method.getName();

		// Simple interface names, matched later against the class part of each permission string.
		List<String> classNames = new ArrayList<>();
		Class<?>[] interfacesClasses = object.getClass().getInterfaces();
		for (Class<?> c : interfacesClasses) {
			classNames.add(c.getSimpleName());
		}

		// 判断是否是禁用的方法
		checkForbiddenMethod(object, methodName, logger);

		// 允许匿名
		if (hasAllowAnonymousAnnotation(object, method))
			return true;

		if (frameworkSession == null) {
			System.out.println(methodName + " frameworkSession is null");
		}else if (!frameworkSession.isAuthenticated()) {
			System.out.println(methodName + " frameworkSession is not Authenticated");
		}
				
		// Non-anonymous calls need an authenticated FrameworkSession; failing that throws
		// NoLogonException, while failures after this point return false.
		if (frameworkSession == null || !frameworkSession.isAuthenticated()) {
			throw new NoLogonException();
		}
	
		String sessionId = frameworkSession.getSessionId();

		// Rebuilds a Shiro Subject from the framework session id so the permissions stored in that
		// Shiro session can be read.
		Subject subject = new Subject.Builder().sessionId(sessionId).buildSubject(); 

		if (!subject.isAuthenticated()) {
			System.out.println(methodName + " subject is not Authenticated");
			logger.info("没有认证");
			return false;
		}

		Session session = subject.getSession();

		Collection<String> permissions = (Collection<String>) session.getAttribute("session_permission");
		
		if (permissions == null) {
			System.out.println(methodName + " not have permissions");
			return false;
		}

		for (String permission : permissions) {

			// A substring test, so a permission qualifies if type appears anywhere in it, not only
			// before the colon.
			if (!permission.contains(type))
				continue;

			// For type service and permission service:OrderService.query, ss[1] is
			// OrderService.query and nameArray is [OrderService, query]; the class part must be
			// one of classNames or *, and the method part must contain * or equal methodName, so
			// service:*.* grants every method.
			String[] ss = permission.split(":");

			String[] nameArray = ss[1].split("\\.");

			if (!classNames.contains(nameArray[0]) && !"*".equals(nameArray[0]))
				continue;

			if (nameArray[1].contains("*")) {
				return true;
			}
			if (methodName.equals(nameArray[1])) {
				return true;
			}
			continue;
		}
		System.out.println(methodName + " not have permissions");
		logger.info("没有访问方法的权限 : " + type + " " + classNames + " " + methodName);
		return false;
	}

	/**
	 * Runs before the anonymous check in hasPermission, so a Forbid entry rejects a method even
	 * when AllowAnonymous applies to it.
	 */
	private static void checkForbiddenMethod(Object object, String methodName, Log logger) throws PermissionException {
		if (hasForbiddenMethod(object, methodName)) {
			logger.info("forbidden method annotation declared : " + AopUtils.getTargetClass(object).getSimpleName() + " " + methodName);
			throw new PermissionException("forbidden method annotation declared");
		}
	}

	private static boolean hasForbiddenMethod(Object object, String methodName) {
		String key = String.format("class:%s_method:%s_param:%s,%s", ServiceUtils.class.getName(),
				"hasForbiddenMethod", object.getClass().getName(), methodName);
		Boolean result = (Boolean) StaticCache.getInstance().get(key);
		// Unlike hasGatewayAnnotation, both true and false are cached here.
		if (result == null) {
			result = false;
			Class<?>[] interfacesClasses = object.getClass().getInterfaces();

			for (Class<?> c : interfacesClasses) {

				// Reads only a Forbid declared directly on each implemented interface; the method
				// name is compared exactly against forbiddenMethods.
				Forbid forbid = c.getDeclaredAnnotation(Forbid.class);
				if (forbid == null)
					continue;

				String[] forbiddenMethods = forbid.forbiddenMethods();

				for (String name : forbiddenMethods) {
					if (name.equals(methodName)) {
						result = true;
						break;
					}
				}

				if (result)
					break;
			}
			StaticCache.getInstance().put(key, result);
		}
		return result;
	}

	public static int getSessionAttributeAnnotationCount(Method method) {
		// Declaring class, name and arity go into the key, so overloads with different parameter
		// counts get separate entries.
		String key = String.format("class:%s_method:%s_param:%s,%s,%s", ServiceUtils.class.getName(),
				"getSessionAttributeAnnotationCount", method.getDeclaringClass().getName(), method.getName(),
				method.getParameterCount());
		Integer result = (Integer) StaticCache.getInstance().get(key);
		if (result == null) {
			result = 0;
			Parameter[] parameters = method.getParameters();
			for (Parameter parameter : parameters) {
				// Counts parameters annotated with SessionAttribute; callService passes on only
				// whether the count is above zero.
				if (parameter.getAnnotation(SessionAttribute.class) != null)
					result++;
			}
			StaticCache.getInstance().put(key, result);
		}
		return result;
	}

	/**
	 * 校验网关注解与访问权限后,通过反射调用服务方法
	 * 
	 * @param service
	 * @param serviceName
	 * @param funcName
	 * @param params
	 * @param frameworkJsonService
	 * @param frameworkSession
	 */
	public static Object callService(Object service, String serviceName, String funcName, Map<String, String> params,
			FrameworkJsonService frameworkJsonService, FrameworkSession frameworkSession) throws MethodInvocationException,
			JSONException, PermissionException, NoLogonException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {

		// A null map is treated as empty so parameter logging and the params lookup below still
		// work.
		if (params == null) {
			params = new HashMap<>();
		}

		// The numbered markers 1 to 8 show in the log how far a request got before failing.
		logger.info("1 : " + funcName);

		Method method = ServiceUtils.getInvokeMethod(service, funcName);

		if (method == null) {
			// 本地服务找不到
			logger.info("请求无对应服务 " + serviceName + "." + funcName);
			throw new MethodNotFoundException();
		}
		logger.info("2 : " + funcName);
		//打印请求参数
		if (logger.isInfoEnabled() && method.getAnnotation(DisabledLog.class) == null) {
			StringBuilder sb = new StringBuilder();
			for (String key : params.keySet()) {
				sb.append(key).append("=").append(params.get(key)).append("&");
			}
			logger.info("请求的参数requestParameters : " + sb.toString());
		}

		logger.info("3 : " + funcName);
		JSONArray array = new JSONArray();
		// Positional arguments arrive as a JSON array string under the params key; when absent the
		// call gets an empty array, and malformed text throws JSONException.
		String paramsStr = params.get("params");
		if (paramsStr != null) {
			array = new JSONArray(paramsStr);
		}

		// The gateway check comes after method lookup and JSON parsing, so an unknown method
		// raises MethodNotFoundException before a missing gateway raises PermissionException.
		if (!ServiceUtils.hasGatewayAnnotation(service)) {
			logger.info("there is no gateway annotation : " + serviceName);
			throw new PermissionException();
		}

		logger.info("4 : " + funcName);

		if (!ServiceUtils.hasPermission(service, method, "service", logger, frameworkSession)) {
			logger.info("not have Permission :" + funcName);
			throw new PermissionException("没有访问方法的权限:" + serviceName + "." + funcName);
		}

		logger.info("5 : " + funcName);

		int sessionAttributeAnnotationCount = ServiceUtils.getSessionAttributeAnnotationCount(method);
		Object[] objects = Helper.json2ObjectArray(frameworkJsonService, array, method, array.length(), null, sessionAttributeAnnotationCount > 0, service);

		logger.info("6 : " + funcName);
		
		// Database selection is keyed by the bean's first non-framework interface name plus
		// funcName, and is skipped for consumer-side beans.
		if (!isConsumerSide(service))
			DBContextHolder.setDBTypeByService(getBeanClassName(service), funcName);
		
		logger.info("7 : " + funcName);
		Object data;
		// The finally block clears the selection even when invoke throws, so it does not outlive
		// this call.
		try {
			data = method.invoke(service, objects);
		} finally {
			if (!isConsumerSide(service))
				DBContextHolder.clearDBType();
		}

		logger.info("8 : " + funcName);
		//打印响应结果
		if (logger.isInfoEnabled() && method.getAnnotation(DisabledLog.class) == null && !(data instanceof File) && !(data instanceof InputStream)) {
			StringBuilder sb = new StringBuilder();
			sb.append(data == null ? "" : data.toString());
			logger.info("从controller返回的结果 : " + sb.substring(0, sb.length() > 500 ? 500 : sb.length()));
		}

		return data;
	}

	/**
	 * Follows callService, except that arguments are built from the whole params map by
	 * Helper.parameterMap2ObjectArray instead of a JSON array, and requestMethodCheck runs before
	 * the gateway check.
	 */
	public static Object callRestfulService(Object service, String serviceName, String funcName, Map<String, String> params,
			RequestMethodEnum requestMethodEnum, FrameworkJsonService frameworkJsonService, FrameworkSession frameworkSession) throws MethodInvocationException,
			JSONException, PermissionException, NoLogonException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {

		if (params == null) {
			params = new HashMap<>();
		}
		
		Method method = ServiceUtils.getInvokeMethod(service, funcName);

		if (method == null) {
			// 本地服务找不到
			logger.info("请求无对应服务 " + serviceName + "." + funcName);
			throw new MethodNotFoundException();
		}

		//打印请求参数
		if (logger.isInfoEnabled() && method.getAnnotation(DisabledLog.class) == null) {
			StringBuilder sb = new StringBuilder();
			for (String key : params.keySet()) {
				sb.append(key).append("=").append(params.get(key)).append("&");
			}
			logger.info("请求的参数requestParameters : " + sb.toString());
		}

		if (!requestMethodCheck(service, funcName, requestMethodEnum)) {
			// 请求方式不匹配
			logger.info("请求无对应服务 " + serviceName + "." + funcName);
			throw new MethodNotFoundException();
		}

		if (!ServiceUtils.hasGatewayAnnotation(service)) {
			logger.info("there is no gateway annotation : " + serviceName);
			throw new PermissionException();
		}

		if (!ServiceUtils.hasPermission(service, method, "service", logger, frameworkSession)) {
			throw new PermissionException("没有访问方法的权限:" + serviceName + "." + funcName);
		}
		Object[] objects = Helper.parameterMap2ObjectArray(frameworkJsonService, params, method, service);

		if (!isConsumerSide(service))
			DBContextHolder.setDBTypeByService(getBeanClassName(service), funcName);
		
		Object data;
		try {
			data = method.invoke(service, objects);
		} finally {
			if (!isConsumerSide(service))
				DBContextHolder.clearDBType();
		}

		//打印响应结果
		if (logger.isInfoEnabled() && method.getAnnotation(DisabledLog.class) == null && !(data instanceof File) && !(data instanceof InputStream)) {
			StringBuilder sb = new StringBuilder();
			sb.append(data == null ? "" : data.toString());
			logger.info("从controller返回的结果 : " + sb.substring(0, sb.length() > 500 ? 500 : sb.length()));
		}

		return data;
	}
	
	/**
	 * Returns the name of the first directly implemented interface outside the two excluded
	 * package prefixes, or an empty string when there is none.
	 */
	public static String getBeanClassName(Object service) {
		String className = "";
		Class<?>[] clsArr = service.getClass().getInterfaces();

		if (clsArr != null) {
			for (Class<?> cls : clsArr) {
				if (cls.getName().startsWith("com.alibaba") || cls.getName().startsWith("org.springframework"))
					continue;
				className = cls.getName();
				break;
			}
		}
		return className;
	}
	
	/**
	 * True when any directly implemented interface is registered as consumer side in
	 * StaticContext; a null service gives false.
	 */
	public static boolean isConsumerSide(Object service) {
		boolean flag = false;
		if (service != null) {
			for (Class<?> cls : service.getClass().getInterfaces()) {
				if (StaticContext.isConsumerSide(cls)) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	private static boolean requestMethodCheck(Object service, String funcName, RequestMethodEnum requestMethodEnum) {
		return true;
	}

}
