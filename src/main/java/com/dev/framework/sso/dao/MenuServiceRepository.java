/*
 * Spring Data repository for MenuService entities, queried by right id.
 */
package com.dev.framework.sso.dao;

import com.dev.framework.core.annotation.EntityClass;
import com.dev.framework.core.annotation.Forbid;
import com.dev.framework.sso.entity.MenuService;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository("menuServiceRepository")
@EntityClass(entityClass=MenuService.class)
@Forbid(forbiddenMethods={"deleteAll"})
public interface MenuServiceRepository
        extends CrudRepository<MenuService, Long> {

    // Derived query returning every MenuService whose rightId equals the argument, or an empty
    // list when none match.
    List<MenuService> findByRightId(Long rightId);

}
