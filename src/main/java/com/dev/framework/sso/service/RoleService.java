/*
 * Gateway-exposed role operations: listing roles by system or name, saving and deleting roles, and
 * linking roles to menus and rights. Some methods take the session id as an argument, and one
 * overload of findBySystem gets systemId from the session through SessionAttribute. Menu saves
 * come in an Sso form and a system-scoped form, each with a flag for also updating the users
 * linked to the role.
 */
package com.dev.framework.sso.service;

import com.dev.framework.core.annotation.Gateway;
import com.dev.framework.core.annotation.SessionAttribute;
import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.sso.entity.Menu;
import com.dev.framework.sso.entity.Role;
import com.dev.framework.sso.entity.RoleRightTree;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 角色业务操作接口
 */
@Gateway
public interface RoleService {

	/**
	 * Takes the system as a String, while the paged findBySystem takes the entity.
	 */
	public List<Role> findBySystemEntity(String systemStr);

	public Page<Role> findBySystem(Pageable pageable, com.dev.framework.sso.entity.System system);

	/**
	 * 添加/修改角色
	 */
	public Role saveOrUpdate(String sessionid, Role role) throws ServiceException;

	/**
	 * Deletes by id; checkRoleUser can tell beforehand whether the role is still given to users.
	 */
	public void delete(Long id);

	/**
	 * 根据角色名(包含)查询角色
	 */
	public List<Role> findByRoleName(String roleName);

	/**
	 * 根据系统(session中的systemId)查询角色
	 */
	public List<Role> findBySystem(@SessionAttribute(value = "systemId") String systemId);

	/**
	 * 保存菜单与角色之间的关系
	 */
	public int saveRoleRight(List<Menu> list) throws ServiceException;

	/**
	 * 删除角色的菜单权限
	 */
	public int deleteRoleRight(Long roleId);

	/**
	 * 查询某个角色保存的非菜单权限
	 */
	public List<String> getRoleRight(Long roleId);

	/**
	 * 角色是否已分配给用户
	 */
	public boolean checkRoleUser(Long roleId);

	public List<Role> findRoleList(Long systemId, Long userId, String roleName) throws ServiceException;

	public List<Role> findSsoRoleList(String roleName) throws ServiceException;

	/**
	 * The session id is passed as a plain argument here, not injected by SessionAttribute like
	 * findBySystem's systemId.
	 */
	public List<Menu> findRoleMenuList(String sessionid, Long roleId) throws ServiceException;

	/**
	 * The boolean decides whether users linked to the role are updated too; unlike
	 * saveRoleMenuList, this form has no systemId and declares no ServiceException.
	 */
	public int saveSsoRoleMenuList(boolean isUpdateRelateUser, Long roleId, List<Menu> menuList);

	public int saveRoleMenuList(boolean isUpdateRelateUser, Long systemId, Long roleId, List<Menu> menuList) throws ServiceException;

	public List<RoleRightTree> singleElement(List<RoleRightTree> addRoleTreeList);
}
