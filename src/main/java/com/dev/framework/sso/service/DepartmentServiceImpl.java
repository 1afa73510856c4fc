/*
 * Serves department lookups as the departmentService bean. Each method passes its arguments
 * unchanged to DepartmentRepository and returns the repository's result as is. findBydepName
 * matches the name as given, and findBydepNameContaining matches part of it. Each of these has a
 * list form and a Pageable form, and the Pageable form returns one Page holding the selected slice
 * and the total count.
 */
package com.dev.framework.sso.service;

import com.dev.framework.sso.dao.DepartmentRepository;
import com.dev.framework.sso.entity.Department;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

@Named("departmentService")
public class DepartmentServiceImpl implements DepartmentService{

	@Inject
	private DepartmentRepository departmentRepository;
	
	@Override
	public Iterable<Department> findAll(Pageable pageable) {
		return	departmentRepository.findAll(pageable);
	}

	@Override
	public List<Department> findBydepName(String depName) {
		return departmentRepository.findBydepName(depName);
	}

	@Override
	public Page<Department> findBydepName(String depName, Pageable pageable) {
		return departmentRepository.findBydepName(depName, pageable);
	}

	@Override
	public List<Department> findBydepNameContaining(String depName) {
		return departmentRepository.findBydepNameContaining(depName);
	}

	@Override
	public Page<Department> findBydepNameContaining(String depName,
			Pageable pageable) {
		return departmentRepository.findBydepNameContaining(depName, pageable);
	}


}
