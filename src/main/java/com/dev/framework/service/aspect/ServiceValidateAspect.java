/*
 * Checks the arguments of each public service-package method against its Bean Validation
 * constraints before the call. If any constraint fails, it throws a ServiceException built from
 * one violation instead of calling the method. No check is made for calls that ServiceAspectUtil
 * does not treat as service calls, for classes or methods marked DisabledValid, or on the consumer
 * side as StaticContext reports it. Order 58 places this advice inside the logging and session
 * aspects.
 */
package com.dev.framework.service.aspect;

import com.dev.framework.core.annotation.DisabledValid;
import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.core.rpc.StaticContext;
import com.dev.framework.core.util.Helper;
import com.dev.framework.service.util.ServiceAspectUtil;

import java.lang.reflect.Method;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.validation.executable.ExecutableValidator;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;

/**
 * ServiceValidateAspect. 校验服务方法的参数
 */
@Aspect
@Named
@Singleton
@Order(58)
public class ServiceValidateAspect {

	@Autowired
	private Validator validator;

	@Pointcut("execution(public * com..service..*.*(..)) ")
	private void anyMethod() {
	}

	/**
	 * validateService.
	 *
	 * @param joinPoint joinPoint
	 * @return Object
	 * @throws Throwable Throwable
	 */
	@Around("anyMethod()")
	public Object validateService(ProceedingJoinPoint joinPoint) throws Throwable {

		if (!ServiceAspectUtil.isServiceCall(joinPoint)) {
			return joinPoint.proceed();
		}

		Class<?> beanClass = joinPoint.getSignature().getDeclaringType();
		if (beanClass.getAnnotation(DisabledValid.class) != null) {
			return joinPoint.proceed();
		}

		Object target = joinPoint.getTarget();

		MethodSignature signature = (MethodSignature) joinPoint.getSignature();
		Method method = signature.getMethod();
		if (method.getAnnotation(DisabledValid.class) != null) {
			return joinPoint.proceed();
		}

		if (StaticContext.isConsumerSide(beanClass)) {
			return joinPoint.proceed();
		}

		Method realMethod = method;
		// When the target is parameterized, the constraints come from the method that Helper
		// resolves on the target, not from the signature's method.
		if (Helper.isParameterizedType(target)) {
			//如果是目标方法从超类方法中来
			realMethod = Helper.getTargetMethod(target, method);
		}

		ExecutableValidator executableValidator = validator.forExecutables();
		Set<ConstraintViolation<Object>> constraintViolations = executableValidator.validateParameters(target,
				realMethod, joinPoint.getArgs());

		if (constraintViolations.size() > 0) {
			throw buildServiceException(constraintViolations);
		}
		return joinPoint.proceed();
	}

	/**
	 * Only one violation shapes the exception. Every path through the loop breaks, so the first
	 * violation in the set's iteration order wins.
	 */
	private ServiceException buildServiceException(Set<ConstraintViolation<Object>> violations) {
		ServiceException ex = new ServiceException();
		for (ConstraintViolation<Object> violation : violations) {
			// A message of the form code|text sets both fields: "1001|name required" gives code
			// 1001 and message "name required".
			if (violation.getMessage() != null && violation.getMessage().indexOf("|") != -1) {
				String[] errArr = violation.getMessage().split("\\|");
				if (errArr != null && errArr.length >= 2) {
					ex.setErrorCode(Integer.valueOf(errArr[0].trim()));
					ex.setErrorMsg(errArr[1]);
					break;
				}
			}
			// Any other message gives code 1 and a text that names the property path. A message
			// such as "abc|" also ends up here, because split drops the trailing empty part and
			// leaves one element.
			ex.setErrorCode(1);
			ex.setErrorMsg(String.format("参数%s校验失败，失败原因:%s", violation.getPropertyPath(), violation.getMessage()));
			break;
		}
		return ex;
	}
}
