/*
 * Finds the system roles of any user in the set; SysRoleService.findByUsersIn takes the users as
 * JSON instead.
 */
package com.dev.framework.sso.service;

import com.dev.framework.sso.entity.SysRole;
import com.dev.framework.sso.entity.User;

import java.util.List;
import java.util.Set;

/**
 * 内部使用的系统角色查询(不经网关)
 */
public interface InnerSysRoleService {

	public List<SysRole> findByUsersIn(Set<User> users);
}
