/*
 * Spring Data repository that finds the roles of one System reached through users, departments or
 * groups, with one query per link.
 */
package com.dev.framework.sso.dao;

import com.dev.framework.core.annotation.EntityClass;
import com.dev.framework.core.annotation.Forbid;
import com.dev.framework.sso.entity.Department;
import com.dev.framework.sso.entity.Group;
import com.dev.framework.sso.entity.Role;
import com.dev.framework.sso.entity.System;
import com.dev.framework.sso.entity.User;

import java.util.List;
import java.util.Set;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository("innerRoleRepository")
@EntityClass(entityClass=Role.class)
@Forbid(forbiddenMethods={"findAll","deleteAll"})
public interface InnerRoleRepository
        extends CrudRepository<Role, Long> {

    // Each derived query keeps roles whose system equals the argument and whose joined collection
    // shares at least one element with the given set or list.
    List<Role> findBySystemAndUsersIn(System system, Set<User> users);

    List<Role> findBySystemAndDepartmentsIn(System system, List<Department> departments);

    List<Role> findBySystemAndGroupsIn(System system, List<Group> groups);
}
