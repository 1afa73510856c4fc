/*
 * Spring Data repository for Right entities of a System, plus queries that turn rights into menu
 * entries. Menus come either as Menu objects built in JPQL or as Object[] rows from native SQL,
 * which callers unpack by column position.
 */
package com.dev.framework.sso.dao;

import com.dev.framework.core.annotation.EntityClass;
import com.dev.framework.core.annotation.Forbid;
import com.dev.framework.core.annotation.Gateway;
import com.dev.framework.core.annotation.SessionAttribute;
import com.dev.framework.sso.entity.Menu;
import com.dev.framework.sso.entity.Right;
import com.dev.framework.sso.entity.System;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("rightRepository")
@EntityClass(entityClass=Right.class)
@Forbid(forbiddenMethods={"findAll","deleteAll"})
@Gateway
public interface RightRepository
        extends CrudRepository<Right, Long> {


    public List<Right> findBySystem(@SessionAttribute(value = "system") System systemId);

    // Derived paged query on Right.system; Spring Data runs a second count query to fill the Page
    // totals.
    public Page<Right> findBySystem(Pageable pageable, @SessionAttribute(value = "system") System systemId);

    public List<Right> findByRightNameContaining(System system);

    // Substring match on rightName, one page at a time.
    Page<Right> findByRightNameContaining(String rightName, Pageable pageable);


    // Builds each Menu through its four-argument constructor, so its parameter order must match
    // menuId, rightId, rightName, rightContent; each MenuTree row joins the Right whose id equals
    // its menuId.
    @Query("select new com.dev.framework.sso.entity.Menu(a.menuId,a.rightId,r.rightName,r.rightContent) from MenuTree a , Right r where a.menuId = r.id and r.system.id=:systemid")
    List<Menu> findRightMenu(@Param(value = "systemid") Long systemId);

    // Only rights whose content starts with "menu" are matched. Each row is an Object[] of role_id,
    // right_id, right_content and right_name; RightServiceImpl makes the Menus.
    @Query(value = "select a.role_id ,a.right_id,b.right_content,b.right_name from t_ref_role_right a, t_right b where a.right_id = b.id and a.role_id in(:roles) and b.system_id=:systemId and b.right_content like 'menu%'  order by a.role_id ", nativeQuery = true)
    List<Object[]> queryMenuPermission(@Param(value = "roles") List<Long> roles, @Param(value = "systemId") Long systemId);

    // DISTINCT drops repeated rows for the role; each row holds menu_id, parent_menu_id,
    // right_name and right_content in that order.
    @Query(value="SELECT DISTINCT tree.menu_id,tree.parent_menu_id,r.right_name,r.right_content FROM t_role_right_tree tree,t_right r WHERE tree.menu_id=r.id AND r.system_id=:systemId AND tree.role_id=:roleId",nativeQuery = true)
    List<Object[]> findRoleMenu(@Param("systemId")Long systemId,@Param("roleId")Long roleId);

    // Every menu tree entry of the system with its right name and content, not limited to any
    // role.
    @Query(value="SELECT tree.MENU_ID,tree.RIGHT_ID,r.right_name,r.right_content FROM t_menu_tree tree,t_right r WHERE tree.system_id=:systemId AND tree.MENU_ID=r.id",nativeQuery = true)
    List<Object[]> findAdminTreeList(@Param("systemId")Long systemId);
}
