/*
 * Finds the roles within one System that are reachable from a set of users, a list of departments
 * or a list of groups, with each query passed unchanged to InnerRoleRepository. The parameter
 * types match what InnerDepartmentServiceImpl and InnerGroupServiceImpl return, so a user set can
 * be turned into departments and groups and then into roles. The three results are separate lists
 * and are not merged here.
 */
package com.dev.framework.sso.service;

import com.dev.framework.sso.dao.InnerRoleRepository;
import com.dev.framework.sso.entity.Department;
import com.dev.framework.sso.entity.Group;
import com.dev.framework.sso.entity.Role;
import com.dev.framework.sso.entity.User;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

@Named("innerRoleService")
public class InnerRoleServiceImpl implements InnerRoleService{

	@Inject
	private InnerRoleRepository innerRoleRepository;
	
	@Override
	public List<Role> findBySystemAndUsersIn(com.dev.framework.sso.entity.System system,Set<User> users) {
		return innerRoleRepository.findBySystemAndUsersIn(system,users);
	}

	@Override
	public List<Role> findBySystemAndDepartmentsIn(com.dev.framework.sso.entity.System system,List<Department> list) {
		return innerRoleRepository.findBySystemAndDepartmentsIn(system,list);
	}
	
	@Override
	public List<Role> findBySystemAndGroupsIn(com.dev.framework.sso.entity.System system,List<Group> list) {
		return innerRoleRepository.findBySystemAndGroupsIn(system, list);
	}

}
