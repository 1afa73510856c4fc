/*
 * Spring Data repository for Department entities keyed by Long, adding name lookups to the
 * inherited CRUD methods. Each query is derived from its method name, so renaming a method changes
 * or breaks its query.
 */
package com.dev.framework.sso.dao;

import com.dev.framework.core.annotation.EntityClass;
import com.dev.framework.core.annotation.Forbid;
import com.dev.framework.core.annotation.Gateway;
import com.dev.framework.sso.entity.Department;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository("departmentRepository")
@EntityClass(entityClass=Department.class)
@Forbid(forbiddenMethods={"deleteAll"})
@Gateway
public interface DepartmentRepository
        extends CrudRepository<Department, Long> {

    public Iterable<Department> findAll(Pageable pageable);

    // Exact match on depName; the paged overload below also runs a count query to fill the Page
    // totals.
    public List<Department> findBydepName(String depName);

    public Page<Department> findBydepName(String depName, Pageable pageable);

    // Containing wraps the argument in wildcards, so "dev" matches any name holding "dev".
    public List<Department> findBydepNameContaining(String depName);

    public Page<Department> findBydepNameContaining(String depName, Pageable pageable);
}
