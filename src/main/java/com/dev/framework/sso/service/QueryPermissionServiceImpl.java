/*
 * Answers permission and user queries. Role lookups go through RoleRepository, user lists go
 * through UserRepository, and user creation, password change and removal go through UserDao.
 * Online admin and operator queries return raw column rows, which convertObject turns into partly
 * filled User objects.
 */
package com.dev.framework.sso.service;

import com.dev.framework.sso.dao.RoleRepository;
import com.dev.framework.sso.dao.UserDao;
import com.dev.framework.sso.dao.UserRepository;
import com.dev.framework.sso.entity.Role;
import com.dev.framework.sso.entity.User;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;

@Named("queryPermissionService")
public class QueryPermissionServiceImpl implements QueryPermissionService {

	@Inject
	RoleRepository roleRepository;
	@Inject
	UserRepository userRepository;
	@Inject
	UserDao userDao;

	
	@Override
	public Role queryRoleBySystemAndRole(String systemName, String roleName) {
		return roleRepository.getRoleBySystemAndRoleName(systemName, roleName);
	}

	@Override
	public List<User> queryUserBySystemAndRole(Long systemId, Long roleId) {
		return roleRepository.queryUserBySystemAndRole(systemId, roleId);
	}

	public List<User> getAllUsers() {
		return (List<User>) userRepository.findAll();
	}

	public List<User> getAllOnlineUser() {
		return userRepository.getOnlineUsers();
	}

	/**
	 * Type "1" selects online admins, and any other value selects online operators; a null type
	 * throws NullPointerException.
	 */
	public List<User> getUserByType(String type) {
		List<User> list = new ArrayList<User>();
		if (type.equals("1")) {
			list = convertObject(userRepository.getOnlineAdmin());
		} else {
			list = convertObject(userRepository.getOnlineOperator());
		}
		return list;
	}

	/**
	 * Builds a new User for each Object[] row and sets only the login id, name and state, ignoring
	 * the other columns. A null or empty input gives an empty list, and a row with fewer than six
	 * columns throws ArrayIndexOutOfBoundsException.
	 */
	private static List<User> convertObject(List dataList) {
		List<User> list = new ArrayList<User>();
		if (dataList == null || dataList.size() == 0) {
			return list;
		}
		for (int i = 0; i < dataList.size(); i++) {
			User user = new User();
			Object[] obj = (Object[]) dataList.get(i);
			user.setLoginId((String) obj[1]); // 1登录账号
			user.setUserName((String) obj[3]); // 3名称
			user.setUserState((String) obj[5]); // 5用户状态
			list.add(user);
		}
		return list;
	}

	@Override
	public int createMember(Long roleId, String loginId, String userName,
			String password) {
		return userDao.createMember(roleId, loginId, userName, password);
	}

	/**
	 * Resetting the error count to "0" after the change is what lets an account blocked by
	 * LoginServiceImpl's attempt limit log in again.
	 */
	@Override
	public void changePwd(String loginId, String password) throws Exception {
		userDao.changePassword(loginId, password);
		userRepository.updatePwdErrorTime(loginId, "0");
	}
	
	/**
	 * A null or blank loginId returns -1 without calling UserDao, so callers can tell this case
	 * apart from the DAO's own count.
	 */
	public int removeUser(String loginId) throws Exception{
		if(StringUtils.isBlank(loginId)){
			return -1;
		}
		
		return userDao.remove(loginId);
	}
}
