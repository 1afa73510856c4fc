/*
 * Looks up one role by a fixed system name and role name through QueryPermissionService, then
 * prints to standard output whether no role was found.
 */
package com.dev.framework.sso.service;

import com.dev.framework.sso.entity.Role;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class BankService {

	@Inject
	QueryPermissionService queryPermissionService;
	
	
	public void testNotice(){
		
		Role role=queryPermissionService.queryRoleBySystemAndRole("QuantdoOrgClear", "经纪会员");
		System.out.println(null==role);
	}
}
