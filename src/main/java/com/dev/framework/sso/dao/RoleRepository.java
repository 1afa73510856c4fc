/*
 * Spring Data repository for Role entities plus native SQL over the role-right and role-user link
 * tables. Link rows are written and removed here by role id, and several reads return bare ids
 * rather than entities.
 */
package com.dev.framework.sso.dao;

import com.dev.framework.core.annotation.EntityClass;
import com.dev.framework.core.annotation.Forbid;
import com.dev.framework.core.annotation.Gateway;
import com.dev.framework.core.annotation.SessionAttribute;
import com.dev.framework.sso.entity.Role;
import com.dev.framework.sso.entity.System;
import com.dev.framework.sso.entity.User;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository("roleRepository")
@EntityClass(entityClass=Role.class)
@Forbid(forbiddenMethods={"findAll","deleteAll"})
@Gateway
public interface RoleRepository
        extends CrudRepository<Role, Long> {

    public List<Role> findBySystem(System system);

    public Page<Role> findBySystem(Pageable pageable, @SessionAttribute(value = "system") System systemId);


    // Substring match despite the name: "adm" matches any role name containing "adm".
    @Query(" from Role r where r.roleName like CONCAT('%',:roleName,'%')")
    List<Role> findByRoleName(@Param("roleName") String roleName);


    // Inserts one role-right link row and returns the affected row count; the statement itself
    // does not check for an existing link.
    @Modifying
    @Transactional(propagation = Propagation.REQUIRED)
    @Query(value = "insert into t_ref_role_right (role_id,right_id) values(:roleId,:rightId)",nativeQuery = true)
    int saveRoleRight(@Param("roleId") Long roleId, @Param("rightId") Long rightId);

    public List<Role> findByIdIn(List<Long> ids);

    // Removes only the role's links to rights listed as menu_id in t_menu_tree, leaving its other
    // rights in place.
    @Modifying
    @Transactional(propagation = Propagation.REQUIRED)
    @Query(value = "delete from t_ref_role_right  where role_id=:roleId and right_id in(select tm.menu_id from t_menu_tree tm)",nativeQuery = true)
    int deleteRoleRight(@Param("roleId") Long roleId);

    // Returns the role's right ids that are absent from the right_id column of t_menu_tree.
    @Modifying
    @Transactional(propagation = Propagation.REQUIRED)
    @Query(value = "select a.right_id from t_ref_role_right a where a.role_id=:roleId and a.right_id not in (select right_id from t_menu_tree)",nativeQuery = true)
    List<String> getRoleRight(@Param("roleId") Long roleId);

    // Number of users linked to the role; zero means no user holds it.
    @Query(value = "select count(1) from t_ref_role_user where role_id=:roleId",nativeQuery = true)
    int checkRoleUser(@Param("roleId") Long roleId);

    // Finds the system by system_name in a subquery; more than one matching role raises an
    // exception, and none gives null.
    @Query(" from Role r where r.roleName=:roleName and r.system.id in(select id from System where system_name=:systemName)")
    Role getRoleBySystemAndRoleName(@Param("systemName") String systemName,@Param("roleName") String roleName);

    // Empty when the role does not belong to the given system.
    @Query("select r.users from Role r where r.id =:roleId and r.system.id=:systemId")
    List<User> queryUserBySystemAndRole(@Param("systemId") Long systemId,@Param("roleId") Long roleId);

    @Query("from Role r where r.system.id=:systemId")
    List<Role> findBySystemId(@Param("systemId") Long systemId);

    // Holds the user when linked to the role and is empty otherwise, so it works as a membership
    // test.
    @Query("select u from Role r inner join r.users as u where r.id=:roleId and u.id=:userId")
    Set<User> query(@Param("userId")Long userId, @Param("roleId")Long roleId);

    Role getByRoleName(String roleName);

    @Query(value = "SELECT role_id FROM t_ref_role_user WHERE user_id=:userId",nativeQuery = true)
    List<Long> getRoleListByUserId(@Param("userId")Long userId);

    // The join keeps only ids that still exist in t_right.
    @Query(value="select r.id FROM t_ref_role_right rr,t_right r WHERE rr.right_id=r.id AND rr.role_id=:roleId",nativeQuery=true)
    List<Long> getRoleRights(@Param("roleId")Long roleId);

    // Each null argument drops its filter: systemId 3, userId null and roleName "adm" give the
    // roles of system 3 whose name contains "adm".
    @Query("from Role r where (r.system.id=:systemId or :systemId is null) and (r.userId=:userId or :userId is null) and (r.roleName LIKE CONCAT('%',:roleName,'%') or :roleName is null)")
    List<Role> findRoleList(@Param("systemId")Long systemId,@Param("userId")Long userId,@Param("roleName")String roleName);

    @Query(value = "SELECT user_id FROM t_ref_role_user where role_id=:roleId",nativeQuery = true)
    List<Long> findUserIdListByRoleId(@Param("roleId")Long roleId);
}
