/*
 * Spring Data repository that finds the groups of one System reached through users or through
 * departments.
 */
package com.dev.framework.sso.dao;

import com.dev.framework.core.annotation.EntityClass;
import com.dev.framework.core.annotation.Forbid;
import com.dev.framework.sso.entity.Department;
import com.dev.framework.sso.entity.Group;
import com.dev.framework.sso.entity.System;
import com.dev.framework.sso.entity.User;

import java.util.List;
import java.util.Set;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository("innerGroupRepository")
@EntityClass(entityClass=Group.class)
@Forbid(forbiddenMethods={"findAll","deleteAll"})
public interface InnerGroupRepository
        extends CrudRepository<Group, Long> {

    // Both derived queries require Group.system to equal the given System and at least one member
    // of the joined users or departments collection to be in the given collection.
    List<Group> findBySystemAndUsersIn(System system, Set<User> users);

    List<Group> findBySystemAndDepartmentsIn(System system, List<Department> departments);
}
