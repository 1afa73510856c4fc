/*
 * Gateway-exposed group lookup by subsystem, as a full list or a page. System is written fully
 * qualified because java.lang.System would otherwise win.
 */
package com.dev.framework.sso.service;

import com.dev.framework.core.annotation.Gateway;
import com.dev.framework.sso.entity.Group;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 用户组查询, 按子系统
 */
@Gateway
public interface GroupService {

	public List<Group> findBySystem(com.dev.framework.sso.entity.System system);

	public Page<Group> findBySystem(Pageable pageable, com.dev.framework.sso.entity.System system);
}
