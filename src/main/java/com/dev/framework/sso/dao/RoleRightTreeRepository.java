/*
 * Spring Data repository over RoleRightTree rows in t_role_right_tree, each holding a role id, a
 * menu id and a parent menu id. Its queries read one role's tree, merge the distinct menu and
 * parent pairs of several roles, look up one menu's parent for a role, and drop a role's whole
 * tree with a native delete inside a required transaction. findAll and deleteAll are listed in
 * @Forbid.
 */
package com.dev.framework.sso.dao;

import com.dev.framework.core.annotation.EntityClass;
import com.dev.framework.core.annotation.Forbid;
import com.dev.framework.core.annotation.Gateway;
import com.dev.framework.sso.entity.RoleRightTree;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 
 * @description 角色权限树接口
 *
 */

@Repository("roleRightTreeRepository")
@EntityClass(entityClass=RoleRightTree.class)
@Forbid(forbiddenMethods={"findAll","deleteAll"})
@Gateway
public interface RoleRightTreeRepository extends CrudRepository<RoleRightTree, Long>{
	// Returns every tree entry of one role as entities, and an unknown role yields an empty list.
	@Query(" from RoleRightTree tree where tree.roleId=:roleId")
	List<RoleRightTree> findRoleRightTreeList(@Param("roleId")Long roleId);
	
	/**
	 * 功能描述:删除该角色原有权限绑定关系
	 */
	@Modifying
	@Transactional(propagation = Propagation.REQUIRED)
	@Query(value="delete from t_role_right_tree  where role_id=:roleId", nativeQuery = true)
	int deleteByRoleId(@Param("roleId")Long roleId);
	
	/**
	 * 功能描述:查询配置角色权限树的人员角色权限树
	 */
	@Query("select DISTINCT new com.dev.framework.sso.entity.RoleRightTree(tree.menuId,tree.parentMenuId) from RoleRightTree tree where tree.roleId in(:roles)")
	List<RoleRightTree> findDistinctList(@Param("roles")List<Long> roles);
	
	/**
	 * 描述:取出父菜单id
	 */
	@Query(value="select parent_menu_id FROM t_role_right_tree WHERE role_id=:roleId AND menu_id=:menuId", nativeQuery=true)
	Long findParentMenuId(@Param("roleId")Long roleId,@Param("menuId")Long menuId);
}
