/*
 * Finds the departments linked to any user in the given set; it carries no Gateway annotation.
 */
package com.dev.framework.sso.service;

import com.dev.framework.sso.entity.Department;
import com.dev.framework.sso.entity.User;

import java.util.List;
import java.util.Set;

/**
 * 内部使用的部门查询(不经网关)
 */
public interface InnerDepartmentService {

	public List<Department> findByUsersIn(Set<User> users);
}
