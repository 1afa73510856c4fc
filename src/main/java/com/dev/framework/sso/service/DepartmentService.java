/*
 * Gateway-exposed department lookup. It offers a paged listing and two name searches
 * (findBydepName and findBydepNameContaining). Each search comes in a full-list form and a paged
 * form that takes a Pageable.
 */
package com.dev.framework.sso.service;

import com.dev.framework.core.annotation.Gateway;
import com.dev.framework.sso.entity.Department;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 部门查询
 */
@Gateway
public interface DepartmentService {

	/**
	 * Declared as Iterable rather than Page, so callers cannot count on page totals through this
	 * type.
	 */
	public Iterable<Department> findAll(Pageable pageable);

	public List<Department> findBydepName(String depName);

	public Page<Department> findBydepName(String depName, Pageable pageable);

	public List<Department> findBydepNameContaining(String depName);

	public Page<Department> findBydepNameContaining(String depName, Pageable pageable);
}
