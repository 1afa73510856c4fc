/*
 * Spring Data repository for User entities, mixing derived finders, JPQL and native SQL. Reads
 * return users, UserManager projections built by constructor expressions, or raw rows. The
 * @Modifying methods, each in a required transaction, update password and salt, the error count or
 * the state by login id, or insert a t_ref_role_user row. Online users are found by matching login
 * ids against OnlineUser rows, and administrators are told apart from operators by whether they
 * appear in t_ref_sysrole_user.
 */
package com.dev.framework.sso.dao;

import com.dev.framework.core.annotation.EntityClass;
import com.dev.framework.core.annotation.Forbid;
import com.dev.framework.core.annotation.Gateway;
import com.dev.framework.sso.entity.User;
import com.dev.framework.sso.entity.UserManager;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository("userRepository")
@EntityClass(entityClass=User.class)
@Forbid(forbiddenMethods={"deleteAll"})
@Gateway
public interface UserRepository extends CrudRepository<User, Long>{
	
	/**
	 * 功能描述:通过登入id查找人员
	 */
	User findByLoginId(String loginId);
	
	/**
	 * 功能描述:通过人员名称查找人员
	 */
	@Query(" from User u where (:userName Is Null or u.userName = :userName)")
	List<User> findByUserName(@Param("userName") String userName);
	
	
	/**
	 * 功能描述:分页通过人员名称查找人员
	 */
	Page<User> findByUserName(String userName,Pageable pageable);

	/**
	 * 功能描述:分页查找人员列表
	 */
	Iterable<User> findAll(Pageable pageable);

	/**
	 * 功能描述:重置密码
	 */
	@Modifying
	@Transactional(propagation=Propagation.REQUIRED)
	@Query("update User u set u.password=:password,u.salt=:salt where u.loginId=:userId")
	int resetPassword(@Param("userId") String userId, @Param("password") String password,@Param("salt") String salt);
	/**
	 * @Title: findLoginIdAndUserName 
	 * @Description: 通过登录名称或用户名称查询用户——分级管理员通过操作员账号查询
	 * @param loginId
	 * @param userName
	 */
    @Query("select new com.dev.framework.sso.entity.UserManager(u.loginId,u.userName,u.remark,u.userState,u.id,u.type) from User u where (u.loginId like CONCAT('%',:loginId,'%') or :loginId is null) and (u.userName like CONCAT('%',:userName,'%') or :userName is null)")
	List<UserManager>  findLoginIdAndUserName(@Param("loginId")String loginId, @Param("userName")String userName);
	
    /**
     * @Title: findUserId 
     * @Description: 根据用户ID查询用户信息
     * @param id
     */
    @Query("select new com.dev.framework.sso.entity.UserManager(u.loginId,u.userName,u.remark,u.userState,u.id,u.type) from User u where u.id =:userId")
	UserManager findUserId(@Param("userId")Long id);
    
    // count(1) is 0 when the role and user are not linked, and above 1 only if the pair is stored
    // more than once.
    @Query(value = "select count(1) from t_ref_role_user where role_id=:roleId and user_id=:userId",nativeQuery=true)
    int checkRoleUser(@Param("roleId") Long roleId,@Param("userId") Long userId);
    
    // Takes userId first and roleId second, the reverse of checkRoleUser, so callers must watch
    // the argument order. It returns the number of inserted rows.
    @Modifying
  	@Transactional(propagation=Propagation.REQUIRED)
  	@Query(value="insert into t_ref_role_user (role_id,user_id) values(:roleId,:userId)",nativeQuery=true)
  	int saveUserRole(@Param("userId")Long userId,@Param("roleId")Long roleId);
    
    
    // Inner join on loginId: users without an online row are left out, and a user appears once for
    // each matching online row.
    @Query("select u from User u,OnlineUser o where u.loginId=o.loginId")
    List<User> getOnlineUsers();
    
    
    // Returns online users that appear in t_ref_sysrole_user as untyped rows, since the native
    // query has no result mapping. A user with several such rows comes back more than once.
    @Query(value = "select u.* from t_user u,t_ref_sysrole_user r, t_online_user o where u.id = r.user_id and u.login_id = o.login_id", nativeQuery = true)
    List getOnlineAdmin();
    
    // The counterpart of getOnlineAdmin: online users whose id does not appear in
    // t_ref_sysrole_user.
    @Query(value = "SELECT a.* FROM t_user a ,t_online_user c WHERE a.id NOT IN (SELECT user_id FROM t_ref_sysrole_user) AND a.login_id = c.login_id",nativeQuery=true)
    List getOnlineOperator();
    
    /**
	 * 功能描述:修改密码错误次数
	 */
	@Modifying
	@Transactional(propagation=Propagation.REQUIRED)
	@Query("update User u set u.pwdErrorTime=:pwdErrorTime where u.loginId=:userId")
	int updatePwdErrorTime(@Param("userId") String userId, @Param("pwdErrorTime") String pwdErrorTime);
	
	/**
	 * 功能描述:修改用户状态
	 */
	@Modifying
	@Transactional(propagation=Propagation.REQUIRED)
	@Query("update User u set u.userState=:state where u.loginId=:userId")
	int updateUserStatus(@Param("userId") String userId, @Param("state") String state);
	
	/**
	 * @Title: findUserList 
	 * @Description: 通过登录名称或用户名称查询用户——分级管理员通过操作员账号查询
	 * @param systemId
	 * @param parentId
	 * @param loginId
	 * @param userName
	 */
    @Query("select new com.dev.framework.sso.entity.UserManager(u.loginId,u.userName,u.remark,u.userState,u.id,u.type) from User u where u.systemId=:systemId and u.parentId=:parentId and (u.loginId like CONCAT('%',:loginId,'%') or :loginId is null) and (u.userName like CONCAT('%',:userName,'%') or :userName is null)")
	List<UserManager>  findUserList(@Param("systemId")Long systemId,@Param("parentId")Long parentId,@Param("loginId")String loginId, @Param("userName")String userName);
    
      
    /**
     * @Title: findUserServiceList 
     * @Description: 查询用户拥有的接口权限
     * @param 参数说明：userId 用户id，systemId 系统id
     */
	@Query(value = "select service.service_id,r.right_name,r.right_content from (SELECT s.RIGHT_ID,s.SERVICE_ID FROM t_user_right_tree t,t_menu_service s where t.menu_id=s.RIGHT_ID AND t.user_id=:userId) service,t_right r where service.service_id=r.id and r.system_id=:systemId",nativeQuery=true)
	List<Object[]> findUserServiceList(@Param("systemId")Long systemId,@Param("userId")Long userId);
}
