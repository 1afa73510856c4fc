/*
 * Spring Data repository that finds the Department entities linked to given users.
 */
package com.dev.framework.sso.dao;

import com.dev.framework.core.annotation.EntityClass;
import com.dev.framework.core.annotation.Forbid;
import com.dev.framework.sso.entity.Department;
import com.dev.framework.sso.entity.User;

import java.util.List;
import java.util.Set;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository("innerDepartmentRepository")
@EntityClass(entityClass=Department.class)
@Forbid(forbiddenMethods={"deleteAll"})
public interface InnerDepartmentRepository
        extends CrudRepository<Department, Long> {

    // Derived query that joins each department's users collection and keeps departments holding at
    // least one of the given users.
    List<Department> findByUsersIn(Set<User> users);
}
