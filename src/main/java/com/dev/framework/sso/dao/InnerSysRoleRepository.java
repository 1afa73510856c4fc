/*
 * Spring Data repository that looks up SysRole entities by their linked users.
 */
package com.dev.framework.sso.dao;

import com.dev.framework.core.annotation.EntityClass;
import com.dev.framework.core.annotation.Forbid;
import com.dev.framework.sso.entity.SysRole;
import com.dev.framework.sso.entity.User;

import java.util.List;
import java.util.Set;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository("innerSysRoleRepository")
@EntityClass(entityClass=SysRole.class)
@Forbid(forbiddenMethods={"deleteAll"})
public interface InnerSysRoleRepository
        extends CrudRepository<SysRole, Long> {

    // Derived query over the users collection; a SysRole is returned if any of its users is in the
    // given set.
    List<SysRole> findByUsersIn(Set<User> users);
}
