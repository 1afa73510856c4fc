/*
 * Gateway-exposed rights and menus. Rights are found by system or by name. Menus are found either
 * for the system whose id sits in the session, or as those reachable from a set of role ids within
 * one system.
 */
package com.dev.framework.sso.service;

import com.dev.framework.core.annotation.Gateway;
import com.dev.framework.core.annotation.SessionAttribute;
import com.dev.framework.sso.entity.Menu;
import com.dev.framework.sso.entity.Right;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 权限资源
 */
@Gateway
public interface RightService {

	public List<Right> findBySystem(com.dev.framework.sso.entity.System system);

	/**
	 * Despite its name, this overload takes a System entity, while the paged overload takes text.
	 */
	public List<Right> findByRightNameContaining(com.dev.framework.sso.entity.System name);

	public Page<Right> findByRightNameContaining(String name, Pageable pageable);

	/**
	 * 当前系统(session中的systemId)的全部菜单
	 */
	public List<Menu> findAllMenu(@SessionAttribute("systemId") String systemId);

	/**
	 * Takes the system id as a Long, whereas findAllMenu receives it as the session's String
	 * attribute.
	 */
	public List<Menu> getPermission(List<Long> roleIds, Long systemId);
}
