/*
 * Gateway-exposed system role queries: a paged listing, searches by system name text or by System
 * entity, and lookup by users. For the lookup, users arrive as a JSON string rather than the Set
 * taken by InnerSysRoleService.
 */
package com.dev.framework.sso.service;

import com.dev.framework.core.annotation.Gateway;
import com.dev.framework.sso.entity.SysRole;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 系统角色
 */
@Gateway
public interface SysRoleService {

	public Iterable<SysRole> findAll(Pageable pageable);

	/**
	 * The parameter is text matched against the system's name, while findBysystemContaining takes
	 * a System entity.
	 */
	public List<SysRole> findBysystem_sysNameContaining(String system_sysName);

	public Page<SysRole> findBysystem_sysNameContaining(String system_sysName, Pageable pageable);

	public List<SysRole> findBysystemContaining(com.dev.framework.sso.entity.System system);

	public Page<SysRole> findBysystemContaining(com.dev.framework.sso.entity.System system, Pageable pageable);

	/**
	 * @param json 用户集合的JSON
	 */
	public List<SysRole> findByUsersIn(String json);
}
