/*
 * Finds one system's roles along three paths: from users, from departments and from groups. These
 * match the three sources UserService.getAllRoles lists for a user's roles. Each path returns its
 * own list.
 */
package com.dev.framework.sso.service;

import com.dev.framework.sso.entity.Department;
import com.dev.framework.sso.entity.Group;
import com.dev.framework.sso.entity.Role;
import com.dev.framework.sso.entity.User;

import java.util.List;
import java.util.Set;

/**
 * 内部使用的角色查询(不经网关)
 */
public interface InnerRoleService {

	public List<Role> findBySystemAndUsersIn(com.dev.framework.sso.entity.System system, Set<User> users);

	public List<Role> findBySystemAndDepartmentsIn(com.dev.framework.sso.entity.System system, List<Department> list);

	public List<Role> findBySystemAndGroupsIn(com.dev.framework.sso.entity.System system, List<Group> list);
}
