/*
 * Gateway-exposed user and role queries plus account changes: creating a user under a role,
 * changing a password and removing a user. The existing-account and missing-account cases come
 * back as int codes documented per method, not as exceptions.
 */
package com.dev.framework.sso.service;

import com.dev.framework.core.annotation.Gateway;
import com.dev.framework.sso.entity.Role;
import com.dev.framework.sso.entity.User;

import java.util.List;

/**
 * 权限与用户查询
 */
@Gateway
public interface QueryPermissionService {

	/**
	 * Looks a role up by system and role names; queryUserBySystemAndRole takes ids instead.
	 */
	public Role queryRoleBySystemAndRole(String systemName, String roleName);

	public List<User> queryUserBySystemAndRole(Long systemId, Long roleId);

	public List<User> getAllUsers();

	public List<User> getAllOnlineUser();

	/**
	 * @param type "1"为在线管理员, 其他为在线操作员
	 */
	public List<User> getUserByType(String type);

	/**
	 * 给指定角色创建用户; 账号已存在返回1, 成功返回0
	 */
	public int createMember(Long roleId, String loginId, String userName, String password);

	/**
	 * Declares a bare Exception, so callers must handle any checked failure.
	 */
	public void changePwd(String loginId, String password) throws Exception;

	/**
	 * 注销用户并解除其全部角色; 账号为空返回-1, 不存在返回1, 成功返回0
	 */
	public int removeUser(String loginId) throws Exception;
}
