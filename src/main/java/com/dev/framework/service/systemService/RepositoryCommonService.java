/*
 * Declares one generic repository entry point. commonOperator takes an operation type, command,
 * entity name, id and payload and returns an Object. Its throws clause covers bean lookup,
 * reflective method and field access, and logon and permission checks.
 */
package com.dev.framework.service.systemService;

import com.dev.framework.core.exception.NoLogonException;
import com.dev.framework.core.exception.PermissionException;

import java.lang.reflect.InvocationTargetException;

import org.springframework.beans.BeansException;

/**
 * Repository公共操作接口
 *
 *
 */
public interface RepositoryCommonService {

	public Object commonOperator(String type, String cmd, String entityName,
			String id, Object data) throws BeansException,
			NoSuchMethodException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException,
			PermissionException, NoSuchFieldException, SecurityException, NoLogonException;
}
