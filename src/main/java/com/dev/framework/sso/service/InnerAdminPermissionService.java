/*
 * Admin permissions of one login id, without the Gateway annotation the exposed services carry.
 */
package com.dev.framework.sso.service;

import com.dev.framework.sso.entity.AdminPermission;

import java.util.List;

/**
 * 内部使用的管理员权限查询(不经网关)
 */
public interface InnerAdminPermissionService {

	public List<AdminPermission> searchPermission(String loginId);
}
