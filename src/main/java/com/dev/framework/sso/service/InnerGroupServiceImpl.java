/*
 * Finds the groups within one System that are tied to any of the given users, or to any of the
 * given departments, by delegating each query unchanged to InnerGroupRepository. The department
 * form takes a List<Department>, the type that InnerDepartmentServiceImpl.findByUsersIn returns,
 * and its List<Group> result is the type that InnerRoleServiceImpl.findBySystemAndGroupsIn
 * accepts.
 */
package com.dev.framework.sso.service;

import com.dev.framework.sso.dao.InnerGroupRepository;
import com.dev.framework.sso.entity.Department;
import com.dev.framework.sso.entity.Group;
import com.dev.framework.sso.entity.User;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

@Named("innerGroupService")
public class InnerGroupServiceImpl implements InnerGroupService{

	@Inject
	private InnerGroupRepository innerGroupRepository;
	
	@Override
	public List<Group> findBySystemAndUsersIn(com.dev.framework.sso.entity.System system,Set<User> users) {
		return innerGroupRepository.findBySystemAndUsersIn(system,users);
	}

	@Override
	public List<Group> findBySystemAndDepartmentsIn(com.dev.framework.sso.entity.System system,List<Department> departments) {
		return innerGroupRepository.findBySystemAndDepartmentsIn(system,departments);
	}

}
