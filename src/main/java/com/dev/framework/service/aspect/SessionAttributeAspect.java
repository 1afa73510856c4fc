/*
 * Moves values between method parameters, return values and the current session for service calls,
 * and StaticContext decides whether the class is on the provider side or the consumer side. On the
 * provider, a parameter marked SessionAttribute("sessionid") goes to SessionFilter before the
 * call. After the call, the return value is stored in the session and SessionFilter finishes its
 * return step. On the consumer, Helper fills the annotated parameters before the call, and the
 * return value is stored in the session afterwards.
 */
package com.dev.framework.service.aspect;

import com.dev.framework.core.annotation.SessionAttribute;
import com.dev.framework.core.rpc.StaticContext;
import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.util.Helper;
import com.dev.framework.service.rpc.dubbo.SessionFilter;
import com.dev.framework.service.util.ServiceAspectUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import javax.inject.Named;
import javax.inject.Singleton;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.annotation.Order;

@Aspect
@Named
@Singleton
@Order(54)
public class SessionAttributeAspect {

	@Pointcut("execution(public * com..service..*.*(..)) ")
	private void anyServiceMethod() {
	}

	/**
	 * setSessionAttributeForService.
	 *
	 * @param joinPoint joinPoint
	 * @return Object
	 * @throws Throwable Throwable
	 */
	@Around("anyServiceMethod()")
	public Object setSessionAttributeForService(ProceedingJoinPoint joinPoint) throws Throwable {
		if (!ServiceAspectUtil.isServiceCall(joinPoint)) {
			return joinPoint.proceed();
		}
		Class<?> beanClass = joinPoint.getSignature().getDeclaringType();
		MethodSignature signature = (MethodSignature) joinPoint.getSignature();
		Method method = signature.getMethod();
		if (StaticContext.isProviderSide(beanClass)) {
			//如果是服务提供端这时从session上找到对应的session属性
			Annotation[][] paramAnnotations = method.getParameterAnnotations();
			// index follows each parameter's argument position, because it goes up once per
			// parameter whether or not that parameter is annotated.
			int index = 0;
			for (Annotation[] annotations : paramAnnotations) {
				for (Annotation an : annotations) {
					if (an instanceof SessionAttribute) {
						SessionAttribute sessionAttribute = (SessionAttribute) an;
						String key = sessionAttribute.value();
						// The key is matched without regard to case, and the argument at that
						// position is cast to String.
						if ("sessionid".equalsIgnoreCase(key)) {
							SessionFilter.jwtProviderCallSessionDeal((String) joinPoint.getArgs()[index]);
						}
					}
				}
				index++;
			}
			Object obj = null;
			Throwable e = null;
			// A failure is held rather than thrown at once, so the session store and the
			// SessionFilter return step still run. On failure obj stays null, and the held error
			// is rethrown afterwards.
			try {
				obj = joinPoint.proceed();
			} catch (Throwable t) {
				e = t;
			}
			//如果是服务提供端这时将带有SessionAttribute注解属性的返回值放置到session中并返回到消费端
			setReturnValueToSession(method, obj);
			SessionFilter.jwtProviderReturnSessionDeal();
			if (e == null) {
				return obj;
			} else {
				throw e;
			}
		} else {
			//如果是服务消费端程序这时候将参数中带有SessionAttribute注解的属性设置为session对应的值
			Object[] parameters = joinPoint.getArgs();
			Helper.setValueForParam(method, parameters);
			// Proceeds with the same array that Helper received, so any values Helper set in it
			// are the ones the service gets.
			Object obj = joinPoint.proceed(parameters);
			//如果是服务消费端这时候将服务提供返回的带有SessionAttribute注解的属性将其设置到进入的session中
			setReturnValueToSession(method, obj);
			return obj;
		}
	}

	/**
	 * setReturnValueToSession.
	 *
	 * @param method method
	 * @param obj    obj
	 */
	public void setReturnValueToSession(Method method, Object obj) {
		// Only the first SessionAttribute on the method is used, and its value is the session key.
		// A null result is stored as it is.
		SessionAttribute[] sessionAttributes = method.getAnnotationsByType(SessionAttribute.class);
		if (sessionAttributes == null || sessionAttributes.length == 0) {
			return;
		}
		CurrentSessionStoreFactory.getCurrentSessionStore().getCurrentSession().setAttribute(sessionAttributes[0].value(), obj);
	}

}
