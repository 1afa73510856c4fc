/*
 * Finds the departments linked to any user in the given set, for the innerDepartmentService bean.
 * It passes the set unchanged to InnerDepartmentRepository and returns the repository's list,
 * whose type is the List<Department> that the inner group and role services take.
 */
package com.dev.framework.sso.service;

import com.dev.framework.sso.dao.InnerDepartmentRepository;
import com.dev.framework.sso.entity.Department;
import com.dev.framework.sso.entity.User;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

@Named("innerDepartmentService")
public class InnerDepartmentServiceImpl implements InnerDepartmentService{

	@Inject
	private InnerDepartmentRepository innerDepartmentRepository;
	
	@Override
	public List<Department> findByUsersIn(Set<User> users) {
		return innerDepartmentRepository.findByUsersIn(users);
	}

}
