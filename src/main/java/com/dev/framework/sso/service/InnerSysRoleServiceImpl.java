/*
 * Finds the system roles held by any user in the given set, for the innerSysRoleService bean, by
 * passing the set unchanged to InnerSysRoleRepository and returning its list.
 */
package com.dev.framework.sso.service;

import com.dev.framework.sso.dao.InnerSysRoleRepository;
import com.dev.framework.sso.entity.SysRole;
import com.dev.framework.sso.entity.User;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

@Named("innerSysRoleService")
public class InnerSysRoleServiceImpl implements InnerSysRoleService{

	@Inject
	private InnerSysRoleRepository innerSysRoleRepository;
	
	@Override
	public List<SysRole> findByUsersIn(Set<User> users) {
		return innerSysRoleRepository.findByUsersIn(users);
	}

}
