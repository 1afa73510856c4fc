/*
 * Gateway-exposed user operations. getAllRoles gathers a user's roles in one system from the user,
 * departments and groups, and the permission methods turn roles into permission strings. The
 * interface also covers saving and updating users and their roles, password changes and error
 * counts, and building menu lists for a user or for the logged-in session. Methods that take a
 * session id resolve context from it, and those that declare ServiceException can report business
 * errors.
 */
package com.dev.framework.sso.service;

import com.dev.framework.core.annotation.Gateway;
import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.sso.entity.Menu;
import com.dev.framework.sso.entity.Right;
import com.dev.framework.sso.entity.Role;
import com.dev.framework.sso.entity.User;
import com.dev.framework.sso.entity.UserManager;
import com.dev.framework.sso.entity.UserRole;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Pageable;

/**
 * 用户业务操作接口
 */
@Gateway
public interface UserService {

	/**
	 * 用户在该系统中的全部角色: 直接持有的、经部门(含上级部门)和经用户组得到的
	 */
	public List<Role> getAllRoles(User user, com.dev.framework.sso.entity.System system);

	/**
	 * 用户在该系统中全部角色的权限内容
	 */
	public Set<String> getAllPermissions(User user, com.dev.framework.sso.entity.System system);

	/**
	 * Works from a role list already gathered, such as getAllRoles gives, without needing a user
	 * or system.
	 */
	public Set<String> getAllPermissionsFromRoles(List<Role> roles);

	/**
	 * Looks a user up by login id, not by the numeric id.
	 */
	public User getUserByLoginId(String id);

	public Iterable<User> findAll(Pageable pageable);

	/**
	 * Declares a bare Exception; the session id is passed explicitly, as in findUserList.
	 */
	public UserManager saveUser(String sessionid, UserManager userManager) throws Exception;

	/**
	 * 修改密码, 成功后登录失败次数清0
	 */
	public int changePassword(User user);

	/**
	 * 用户修改密码: 0成功, 1未登录, 2原密码错误, 3失败
	 */
	public int changePassWord(String oldPwd, String newPwd, String loginId);

	/**
	 * Replaces the roles of one user with the given role ids and returns user records.
	 */
	public List<UserManager> saveUserRoles(Long userId, List<Long> roles);

	public User findCurrentUser();

	public UserManager updateUser(UserManager userManager) throws Exception;

	public List<User> findUsers(String userName);

	/**
	 * Updates the password error count of a login, which LoginService's limit reads.
	 */
	public void updatePwdErrorTime(String loginId);

	/**
	 * User id and status both travel as strings; UserStateEnum.getValue gives the status codes.
	 */
	public void updateUserStatus(String userID, String status);

	/**
	 * Boxed Boolean lets isRecursive be null as well as true or false.
	 */
	public List<UserManager> findUserList(String sessionid, String loginId, String userName, Boolean isRecursive)
			throws ServiceException;

	/**
	 * Returns UserRole beans whose checked flag marks the roles the user already holds.
	 */
	public List<UserRole> findUserRoleList(String sessionid, Long userId) throws ServiceException;

	/**
	 * 登录用户的菜单
	 */
	public List<Menu> findLoginUserMenuList(String sessionid) throws ServiceException;

	/**
	 * Menus of a given user id, while findLoginUserMenuList uses the session's logged-in user.
	 */
	public List<Menu> findUserMenuList(String sessionid, Long userId) throws ServiceException;

	/**
	 * The system id is a String here, while RoleService.saveRoleMenuList takes a Long.
	 */
	public int saveUserMenuList(String systemId, Long userId, List<Menu> list) throws ServiceException;

	public List<Right> findUserServiceList(String loginId) throws ServiceException;

	/**
	 * Roles by login id, unlike getAllRoles, which needs the User entity and a System.
	 */
	public List<Role> findRoleListByLoginId(String loginId) throws ServiceException;
}
