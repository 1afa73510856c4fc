/*
 * Declares one query entry point. query takes a custom name, a method, parameters and a Spring
 * Pageable and returns a String. Its throws clause covers bean lookup, JSON handling, reflective
 * calls, and logon and permission checks.
 */
package com.dev.framework.service.systemService;

import com.dev.framework.core.exception.NoLogonException;
import com.dev.framework.core.exception.PermissionException;
import com.dev.framework.core.exception.ServiceException;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.springframework.beans.BeansException;
import org.springframework.data.domain.Pageable;

/**
 * 抽象查询
 *
 *
 */
public interface RepositoryQueryService {
	public String query(String custom, String method, Object params,
			Pageable pageable)
			throws BeansException, JSONException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException,
			PermissionException, ServiceException, NoLogonException;

}
