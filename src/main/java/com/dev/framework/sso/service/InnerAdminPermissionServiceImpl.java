/*
 * Serves admin permission lists as the innerAdminPermissionService bean by delegating to
 * InnerAdminPermissionRepository. The repository call takes no argument, so the loginId passed in
 * does not narrow the result.
 */
package com.dev.framework.sso.service;

import com.dev.framework.sso.dao.InnerAdminPermissionRepository;
import com.dev.framework.sso.entity.AdminPermission;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

@Named("innerAdminPermissionService")
public class InnerAdminPermissionServiceImpl implements InnerAdminPermissionService{

	@Inject
	private InnerAdminPermissionRepository innerAdminPermissionRepository;
	
	@Override
	public List<AdminPermission> searchPermission(String loginId) {
		
		return innerAdminPermissionRepository.searchPermission();
	}

}
