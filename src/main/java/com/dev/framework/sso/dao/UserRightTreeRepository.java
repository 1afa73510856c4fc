/*
 * Spring Data repository over UserRightTree rows in t_user_right_tree, each pairing a user with a
 * menu id and its parent menu id. It reads a user's tree as entities or joined with t_right to get
 * names and content, finds the id of a single row, and deletes a user's whole tree with a native
 * delete inside a required transaction. findAll and deleteAll are listed in @Forbid.
 */
package com.dev.framework.sso.dao;

import com.dev.framework.core.annotation.EntityClass;
import com.dev.framework.core.annotation.Forbid;
import com.dev.framework.core.annotation.Gateway;
import com.dev.framework.sso.entity.UserRightTree;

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
 * @description 用户权限树接口
 *
 */
@Repository("userRightTreeRepository")
@EntityClass(entityClass=UserRightTree.class)
@Forbid(forbiddenMethods={"findAll","deleteAll"})
@Gateway
public interface UserRightTreeRepository extends CrudRepository<UserRightTree, Long>{
	
	// Joins each tree row to t_right by menu id and keeps only rights of the given system. Each
	// Object[] holds menu_id, parent_menu_id, right_name and right_content in that order.
	@Query(value="SELECT t.menu_id,t.parent_menu_id,r.right_name,r.right_content FROM t_user_right_tree t,t_right r WHERE t.menu_id=r.id AND r.system_id=:systemId AND t.user_id=:userId", nativeQuery = true)
	List<Object[]> findUserRightTreeList(@Param("systemId")Long systemId,@Param("userId")Long userId);
	
	/**
	 * 功能描述:删除该用户原有权限绑定关系
	 */
	@Modifying
	@Transactional(propagation=Propagation.REQUIRED)
	@Query(value="delete from t_user_right_tree  where user_id=:userId", nativeQuery = true)
	int deleteByUserId(@Param("userId") Long userId);

	/**
	 * 功能描述:通过人员id查找权限树列表
	 */
	@Query("from UserRightTree t where t.userId=:userId")
	List<UserRightTree> findListByUserId(@Param("userId") Long userId);
	
	// Matches on user, menu and parent menu together. No match gives null, and more than one match
	// makes the single-value return throw.
	@Query(value="SELECT id FROM t_user_right_tree WHERE user_id=:userId AND menu_id=:menuId AND parent_menu_id=:parentMenuId",nativeQuery=true)
	public Long findId(@Param("userId")Long userId,@Param("menuId")Long menuId,@Param("parentMenuId")Long parentMenuId);
}
