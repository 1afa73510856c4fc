/*
 * System lookups by id and by name, and a name getter. updateSystemSession checks a user's system
 * roles; through its SessionAttribute annotation, the System it returns is stored in the session
 * under "system".
 */
package com.dev.framework.sso.service;

import com.dev.framework.core.annotation.Gateway;
import com.dev.framework.core.annotation.SessionAttribute;
import com.dev.framework.core.exception.ServiceException;

/**
 * 系统中心对象接口
 */
@Gateway
public interface SystemService {

	/**
	 * 用户(json为用户集合)拥有该系统的系统角色时返回该系统并将其放入session属性"system", 否则抛出ServiceException
	 */
	@SessionAttribute("system")
	public com.dev.framework.sso.entity.System updateSystemSession(com.dev.framework.sso.entity.System system,
			String json) throws ServiceException;

	public String getSystemName(com.dev.framework.sso.entity.System system) throws ServiceException;

	/**
	 * Takes the name text, while getSystemName goes the other way, from entity to name.
	 */
	public com.dev.framework.sso.entity.System getSystemByName(String sysName);

	public com.dev.framework.sso.entity.System findById(Long id);
}
