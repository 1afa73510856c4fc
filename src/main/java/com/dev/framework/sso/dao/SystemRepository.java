/*
 * Spring Data repository for System entities, offering paged listing and lookup by exact sysName
 * or by id, with deleteAll listed in @Forbid.
 */
package com.dev.framework.sso.dao;

import com.dev.framework.core.annotation.EntityClass;
import com.dev.framework.core.annotation.Forbid;
import com.dev.framework.core.annotation.Gateway;

import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * 子系统接口
 *
 */
@Repository("systemRepository")
@EntityClass(entityClass=com.dev.framework.sso.entity.System.class)
@Forbid(forbiddenMethods={"deleteAll"})
@Gateway
public interface SystemRepository extends CrudRepository<com.dev.framework.sso.entity.System, Long>{
	/**
	 * 功能描述:分页查找子系统
	 */
	Iterable<com.dev.framework.sso.entity.System> findAll(Pageable pageable);
	
	/**
	 *通过系统名称查找系统
	 */
	com.dev.framework.sso.entity.System findBySysName(String sysName);
	
	
	// Derived query on the id property that returns the entity itself rather than an Optional, so
	// no match gives null.
	com.dev.framework.sso.entity.System findById(Long id);
}
