/*
 * Spring Data repository over the menu tree table, used here to read the link stored for one menu.
 */
package com.dev.framework.sso.dao;

import com.dev.framework.core.annotation.EntityClass;
import com.dev.framework.core.annotation.Forbid;
import com.dev.framework.core.annotation.Gateway;
import com.dev.framework.sso.entity.MenuTree;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("menuTreeRepository")
@EntityClass(entityClass = MenuTree.class)
@Forbid(forbiddenMethods = {"findAll","deleteAll"})
@Gateway
public interface MenuTreeRepository extends CrudRepository<MenuTree, Long> {

    // Native SQL returning the right_id column of the row for this system and menu; null when no
    // row matches, and more than one matching row raises an exception.
    @Query(value = "SELECT right_id FROM t_menu_tree WHERE system_id=:systemId AND menu_id=:menuId",nativeQuery = true)
    Long findParentMenuId(@Param(value = "systemId")Long systemId, @Param(value = "menuId")Long menuId);


}
