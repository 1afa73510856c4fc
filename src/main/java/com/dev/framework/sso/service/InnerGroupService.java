/*
 * Finds one system's groups in two ways: those linked to any of a set of users, or those linked to
 * any of a list of departments.
 */
package com.dev.framework.sso.service;

import com.dev.framework.sso.entity.Department;
import com.dev.framework.sso.entity.Group;
import com.dev.framework.sso.entity.User;

import java.util.List;
import java.util.Set;

/**
 * 内部使用的用户组查询(不经网关)
 */
public interface InnerGroupService {

	public List<Group> findBySystemAndUsersIn(com.dev.framework.sso.entity.System system, Set<User> users);

	/**
	 * Departments come as a List, while users come as a Set in the other method.
	 */
	public List<Group> findBySystemAndDepartmentsIn(com.dev.framework.sso.entity.System system, List<Department> departments);
}
