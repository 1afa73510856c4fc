/*
 * Spring Data repository for Group entities that lists the groups of one System, either whole or
 * one page at a time.
 */
package com.dev.framework.sso.dao;

import com.dev.framework.core.annotation.EntityClass;
import com.dev.framework.core.annotation.Forbid;
import com.dev.framework.core.annotation.Gateway;
import com.dev.framework.core.annotation.SessionAttribute;
import com.dev.framework.sso.entity.Group;
import com.dev.framework.sso.entity.System;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository("groupRepository")
@EntityClass(entityClass=Group.class)
@Forbid(forbiddenMethods={"findAll","deleteAll"})
@Gateway
public interface GroupRepository
        extends CrudRepository<Group, Long> {

    // Derived query matching Group.system against the given System; the paged overload takes the
    // Pageable first, which Spring Data accepts as a special parameter in any position.
    public List<Group> findBySystem(@SessionAttribute(value = "system") System system);

    public Page<Group> findBySystem(Pageable pageable, @SessionAttribute(value = "system") System systemId);
}
