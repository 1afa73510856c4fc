/*
 * Spring Data repository for AdminPermission entities with one JPQL read of the whole table.
 */
package com.dev.framework.sso.dao;

import com.dev.framework.core.annotation.EntityClass;
import com.dev.framework.core.annotation.Forbid;
import com.dev.framework.sso.entity.AdminPermission;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository("innerAdminPermissionRepository")
@EntityClass(entityClass=AdminPermission.class)
@Forbid(forbiddenMethods={"findAll","deleteAll"})
public interface InnerAdminPermissionRepository
        extends CrudRepository<AdminPermission, Long> {

    // The JPQL has no where clause, so every AdminPermission row is returned, in no set order.
    @Query(" from AdminPermission")
    List<AdminPermission> searchPermission();

}
