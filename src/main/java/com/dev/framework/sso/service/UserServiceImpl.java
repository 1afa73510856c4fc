/*
 * Provides the SSO user service. It resolves a user's roles and permission strings through
 * departments, including every ancestor department, and through groups. It also changes passwords
 * with a fresh salt, reassigns roles while rebuilding the per-user menu tree, and lists users,
 * roles and menus scoped to the logged-in user. Most operations start from getLoginUser, which
 * reads the id held by the current FrameworkSession and loads the User with it, so they need a
 * current session. Menu data arrives as Object[] rows that objsToMenu turns into Menu objects, and
 * a user whose id equals its own parent id is treated as an administrator.
 */
package com.dev.framework.sso.service;

import com.dev.framework.core.configure.ConfigureProperties;
import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.sso.dao.InnerDepartmentRepository;
import com.dev.framework.sso.dao.InnerGroupRepository;
import com.dev.framework.sso.dao.InnerRoleRepository;
import com.dev.framework.sso.dao.InnerSysRoleRepository;
import com.dev.framework.sso.dao.RightRepository;
import com.dev.framework.sso.dao.RoleRepository;
import com.dev.framework.sso.dao.RoleRightTreeRepository;
import com.dev.framework.sso.dao.UserDao;
import com.dev.framework.sso.dao.UserRepository;
import com.dev.framework.sso.dao.UserRightTreeRepository;
import com.dev.framework.sso.entity.Department;
import com.dev.framework.sso.entity.Group;
import com.dev.framework.sso.entity.Menu;
import com.dev.framework.sso.entity.Right;
import com.dev.framework.sso.entity.Role;
import com.dev.framework.sso.entity.RoleRightTree;
import com.dev.framework.sso.entity.User;
import com.dev.framework.sso.entity.UserManager;
import com.dev.framework.sso.entity.UserRightTree;
import com.dev.framework.sso.entity.UserRole;
import com.dev.framework.sso.enums.UserStateEnum;
import com.dev.framework.sso.enums.userManagerTypeEnum;
import com.dev.framework.sso.util.CommonUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Pageable;

@Named("userService")
public class UserServiceImpl implements UserService{
	
	@Inject
	private UserRepository userRepository;
	@Inject
	private InnerSysRoleRepository innerSysRoleRepository;
	@Inject
	private InnerDepartmentRepository innerDepartmentRepository;
	@Inject
	private InnerGroupRepository innerGroupRepository;
	@Inject
	private InnerRoleRepository innerRoleRepository;
	@Inject
	private RoleRepository roleRepository;
	@Inject
	private UserRightTreeRepository userRightTreeRepository;
	@Inject
	private RoleRightTreeRepository roleRightTreeRepository;
	@Inject
	private RightRepository rightRepository;
	@Inject
	UserDao userDao;
	/**
	 * The session is fetched anew on every call, so each method sees whichever session is current
	 * when it runs.
	 */
	private FrameworkSession session() { return CurrentSessionStoreFactory.getCurrentSessionStore().getCurrentSession(); }
	@Inject
	ConfigureProperties config;
	@Inject
	Gson gson;
	@Inject
	@Lazy
	private LogonLogService logonLogService;
    private static final Log logger = LogFactory.getLog(UserServiceImpl.class);
	
	/**
	 * Gathers roles for one system from three sources: roles linked directly to the user, roles
	 * linked to the user's departments and their ancestors, and roles linked to any group reached
	 * directly or through those departments. Duplicates are kept, so a role reached by two paths
	 * appears twice; getAllPermissions collapses them into a Set.
	 */
	public List<Role> getAllRoles(User user,com.dev.framework.sso.entity.System system) {
		List<Role> roles = new ArrayList<Role>();
		Set<User> users = new HashSet<User>();
		users.add(user);
		List<Department> departments = findAllDepartments(user);
		// This list is extended in place below, so the repository must return a mutable list.
		List<Group> groups = innerGroupRepository.findBySystemAndUsersIn(system,users);
		// Skipped when the user belongs to no department, so no department lookup runs with an
		// empty collection.
		if(departments.size()>0){
			groups.addAll(innerGroupRepository.findBySystemAndDepartmentsIn(system,departments));
		    roles.addAll(innerRoleRepository.findBySystemAndDepartmentsIn(system,departments));
		}
	    roles.addAll(innerRoleRepository.findBySystemAndUsersIn(system,users));
		// Group roles are looked up only when at least one group was found, directly or through a
		// department.
		if(groups.size()>0){
			roles.addAll(innerRoleRepository.findBySystemAndGroupsIn(system, groups));
		}
		
		return roles;
	}

	/**
	 * Flattens the rightContent of every right of every role from getAllRoles into a set, so a
	 * permission granted by several roles is kept once.
	 */
	public Set<String> getAllPermissions(User user,com.dev.framework.sso.entity.System system) {
		Set<String> permissions = new HashSet<String>();
		List<Role> roles = getAllRoles(user,system);
		for(Role role:roles){
			Set<Right> rights = role.getRights();
			for(Right right:rights){
				permissions.add(right.getRightContent());
			}
		}
		return permissions;
	}
	
	//根据已有的角色去查找其所有权限
	public Set<String> getAllPermissionsFromRoles(List<Role> roles) {
		// Same flattening as getAllPermissions but over a caller-supplied list; an empty list
		// yields an empty set.
		Set<String> permissions = new HashSet<String>();
		for(Role role:roles){
			Set<Right> rights = role.getRights();
			for(Right right:rights){
				permissions.add(right.getRightContent());
			}
		}
		return permissions;
	}
	
	/**
	 * Returns the user's direct departments followed by every ancestor of each, walking
	 * getParentDepartment until it returns null. For example, a user in C whose parent is B, whose
	 * parent is A, yields [C, B, A]. An ancestor shared by two departments is added once per
	 * department. The parent chain must end in null for the walk to stop.
	 */
	private List<Department> findAllDepartments(User user){
		Set<User> users = new HashSet<User>();
		users.add(user);
		List<Department> departments = innerDepartmentRepository.findByUsersIn(users);
		//上级部门先收集起来，遍历结束后再加入，避免遍历时修改列表
		List<Department> parentDepartments = new ArrayList<Department>();
    	for(Department department:departments){
    		Department currParent = department.getParentDepartment();
    		while(currParent!=null){
    			parentDepartments.add(currParent);
    			currParent = currParent.getParentDepartment();
    		}
    	}
    	departments.addAll(parentDepartments);
    	return departments;
	}

	@Override
	public User getUserByLoginId(String id) {
		return userRepository.findByLoginId(id);
	}

	public Iterable<User> findAll(Pageable pageable) {
		return userRepository.findAll(pageable);
	}

	/**
	 * The USER_COMM and USER_SUPER types both save with the same arguments: the logged-in user's
	 * system id and id as owner, plus the normal state. Any other type saves nothing, and the
	 * input is returned unchanged. The type must be non-null.
	 */
	public UserManager saveUser(String sessionid, UserManager userManager)
			throws Exception {
		User user = getLoginUser();
		String type = userManager.getType();
		if(type.equals(userManagerTypeEnum.USER_COMM.getValue())){//增，增加用户
			userDao.saveUser(user.getSystemId(), user.getId(), userManager, UserStateEnum.USER_STATE_NORML.getValue());
		}else if(type.equals(userManagerTypeEnum.USER_SUPER.getValue())){
			userDao.saveUser(user.getSystemId(), user.getId(), userManager, UserStateEnum.USER_STATE_NORML.getValue());
		}
		return userManager;
	}

	/**
	 * 修改密码，成功后登录失败次数清0
	 */
	public int changePassword(User user) {
		// When a user with this login id exists, the argument receives a new salt and its plain
		// password is replaced by the encrypted form of password plus salt, mutating the caller's
		// object. The reset runs either way. The error counter is set back to "0" only when the
		// reset changed at least one row.
		User temp = userRepository.findByLoginId(user.getLoginId());
		if(null != temp){
			user.setSalt(CommonUtils.getInstance().getSalt());
			user.setPassword(CommonUtils.getInstance().getEncrypt(new String[]{user.getPassword(),user.getSalt()}));	
		}
		int resultNum = userRepository.resetPassword(user.getLoginId(),user.getPassword(), user.getSalt());
		if(resultNum > 0){
			userRepository.updatePwdErrorTime(user.getLoginId(), "0");
		}
		logger.info("1\u5bc6\u7801\u4fee\u6539\u8fd4\u56de\u7ed3\u679c\u4e3a\uff1a" + resultNum);
		return resultNum;
	}

	/**
	 * 用户修改密码
	 * oldPwd原密码
	 * newPwd新密码
	 * loginId用户账号
	 */
	public int changePassWord(String oldPwd,String newPwd, String loginId) {
		// Returns 1 when no login id is given and 2 when the old password does not match. It
		// returns 3 on any exception, including the NullPointerException a missing user causes.
		// Otherwise it returns whatever userDao.changePwd returns.
		try {
			if(null == loginId || "".equals(loginId)){
				logger.error("\u7528\u6237\u672a\u767b\u5f55,\u4e0d\u80fd\u4fee\u6539\u5bc6\u7801");
				return 1;
			}
			User user = this.getUserByLoginId(loginId);
			// The old password is verified by encrypting it with the stored salt and comparing the
			// result with the stored hash, the same form changePassword writes.
			String md5Str = CommonUtils.getInstance().getEncrypt(new String[]{oldPwd, user.getSalt()});
			if(!user.getPassword().equals(md5Str)){//原密码不正确
				logger.error("\u539f\u5bc6\u7801\u9519\u8bef,\u5bc6\u7801\u4fee\u6539\u5931\u8d25");
				return 2;
			} 
			int resultNum = userDao.changePwd(user,newPwd);
			// Here the counter is reset when changePwd returns 0, whereas changePassword resets it
			// on a positive row count.
			if(resultNum == 0){
				userRepository.updatePwdErrorTime(user.getLoginId(), "0");
			}
			logger.info("2\u5bc6\u7801\u4fee\u6539\u8fd4\u56de\u7ed3\u679c\u4e3a\uff1a" + resultNum);
			return resultNum;
		} catch (Exception e) {
			logger.error("\u5bc6\u7801\u4fee\u6539\u5931\u8d25",e);
			return 3;
		}
	}

	/**
	 * 重新设置用户的角色，并按所选角色重建用户菜单树
	 */
	public List<UserManager> saveUserRoles(Long userId, List<Long> roles) {
	// Runs in three steps. It first removes the user's current role links through userDao.remove,
	// then deletes the user's whole menu tree, and finally links each requested role and copies
	// those roles' menu entries into the user's tree. Passing null or an empty list leaves the
	// user with no roles and no menu tree. Any exception is logged and rethrown wrapped in
	// IllegalStateException.
	try {
	UserManager user = userRepository.findUserId(userId);
	List<UserManager> userManagerList = new ArrayList<UserManager>();
	//1.根据userid查询到角色表
	List<Role> roleList = userDao.findRoleByUser(userId);
	// One UserManager is built per existing role, carrying that role's id, since userDao.remove
	// takes a UserManager; entries without a role id are not removed.
	for (Role role : roleList) {
		UserManager userManager = new UserManager(user.getLoginId(), user.getUserName(), 
								  role.getId(), user.getRoleName(), user.getRemark(), user.getUserState(), user.getUserId());
		userManagerList.add(userManager);
	}
	for (UserManager userManager : userManagerList) {
		if(userManager.getRoleId() != null){
			userDao.remove(userManager);	
		}
	}
	//2 删除该用户原有的菜单树
	userRightTreeRepository.deleteByUserId(userId);
	
	int count = 0;
		//3 将选中的多个角色，用userid挨个插入到 赋权限角色关系表
		if(roles != null && roles.size()>0){
		Iterator<Long> iter = roles.iterator();
		while (iter.hasNext()) {
			Long roleId = iter.next();
			// The link check runs before every insert, so a role id already linked to the user is
			// skipped rather than inserted again.
			if(userRepository.checkRoleUser(roleId, userId) == 0){
				count += userRepository.saveUserRole(userId, roleId);// 刷新了 赋权限角色列表，到此为止
			}
		}
		// Each returned row becomes one UserRightTree row for this user, copying its menu id and
		// parent menu id.
		List<RoleRightTree> treeList = roleRightTreeRepository.findDistinctList(roles);
		for (RoleRightTree roleTree : treeList) {
			UserRightTree userTree = new UserRightTree();
			userTree.setUserId(userId);
			userTree.setMenuId(roleTree.getMenuId());
			userTree.setParentMenuId(roleTree.getParentMenuId());
			userRightTreeRepository.save(userTree);
		}
		}
	return null;
} catch (Exception e) {
	logger.error("\u7528\u6237\u89d2\u8272\u4fdd\u5b58\u5931\u8d25",e);
	throw new IllegalStateException(e);
}
	}
	
	/**
	 * 获取当前登录用户信息
	 */
	public User findCurrentUser() {
		// Concatenating with an empty string turns whatever object the session holds into text
		// before Gson parses it as User JSON. A missing attribute becomes the text "null", which
		// Gson reads as a null result.
		return gson.fromJson(session().getAttribute("user")+"", User.class);
	}

	/**
	 * 更新用户信息
	 */
	public UserManager updateUser(UserManager userManager) throws Exception {
		userDao.updateUser(userManager);
		return userManager;
	}
	
	public List<User> findUsers(String userName) {
		return userRepository.findByUserName(userName);
	}
	
	public void updatePwdErrorTime(String loginId) {
		// Sets the error counter to "0", the same reset the password methods perform after a
		// successful change.
		userRepository.updatePwdErrorTime(loginId, "0");				
	}

	public void updateUserStatus(String userID, String status) {
		userRepository.updateUserStatus(userID,status);		
	}

	/**
	 * Lists users created by the logged-in user, filtered by loginId and userName. With
	 * isRecursive it also appends, after those direct users, the users each of them created, and
	 * so on downward. isRecursive must not be null, since it is unboxed.
	 */
	public List<UserManager> findUserList(String sessionid, String loginId,
			String userName, Boolean isRecursive) throws ServiceException {
		User user = getLoginUser();
		List<UserManager> userList = new ArrayList<UserManager>();
		if(isRecursive){
			userList = userRepository.findUserList(user.getSystemId(), user.getId(), loginId, userName);
			//当前用户直接创建的用户
			if(CollectionUtils.isNotEmpty(userList)){
				List<UserManager> recurUserList = recursiveFindUserList(userList, user.getSystemId(), loginId, userName);
				if(CollectionUtils.isNotEmpty(recurUserList)){
					userList.addAll(recurUserList);
				}
			}
		}else{
			userList =  userRepository.findUserList(user.getSystemId(), user.getId(), loginId, userName);
		}
		return userList;
	}
	
	/**
	 * For each user, fetches that user's children with the same filters, adds them, then recurses
	 * on those children. A user whose id equals its parent id is not expanded, which stops the
	 * self-reference from recursing forever. Because the filters apply at every level, a
	 * non-matching user is never reached, so matches beneath it are missed. An empty input returns
	 * null, which callers test with isNotEmpty.
	 */
	private List<UserManager> recursiveFindUserList(List<UserManager> userList, Long systemId, String loginId, String userName){
		if(CollectionUtils.isEmpty(userList))
			return null;
		List<UserManager> umList= new ArrayList<UserManager>();
		for(UserManager user:userList){
			List<UserManager> tempUserList = null;
			User u = userRepository.findOne(user.getUserId());
			if(!u.getId().equals(u.getParentId()))// 避免系统管理员死循环
				tempUserList = userRepository.findUserList(systemId, user.getUserId(), loginId, userName);
			if(CollectionUtils.isNotEmpty(tempUserList)){
				umList.addAll(tempUserList);
				tempUserList = recursiveFindUserList(tempUserList, systemId, loginId, userName);
				if(CollectionUtils.isNotEmpty(tempUserList)){
					umList.addAll(tempUserList);
				}
			}
		}
				
		return umList;
	}

	/**
	 * Builds the role checklist for the target user: every role visible to the logged-in user in
	 * their system, each flagged checked when its id is among the target user's role ids.
	 */
	public List<UserRole> findUserRoleList(String sessionid, Long userId)
			throws ServiceException {
		User user = getLoginUser();
		List<UserRole> userRoleList = new ArrayList<UserRole>();
		//所有角色
		List<Role> roleList = roleRepository.findRoleList(user.getSystemId(), user.getId(), null);
		//用户所拥有的角色ID
		List<Long> tempIdList = roleRepository.getRoleListByUserId(userId);
		List<Long> roleIdList = new ArrayList<Long>();
		if(CollectionUtils.isNotEmpty(tempIdList)){
			// Each id is re-parsed from its string form into a Long, so contains() below compares
			// Long values whatever numeric type the query actually yields.
			for(Object obj:tempIdList){
				roleIdList.add(Long.parseLong(obj.toString()));
			}
		}
		
		for(Role role:roleList){
			UserRole uRole = new UserRole();
			Long id = role.getId();
			uRole.setRoleId(id);
			uRole.setRoleName(role.getRoleName());
			uRole.setRoleDesc(role.getRoleDesc());
			if(roleIdList.contains(id)){
				uRole.setChecked(true);
			}else{
				uRole.setChecked(false);
			}
			userRoleList.add(uRole);
		}
		
		return userRoleList;
	}
	
	//登录用户的菜单
	@Override
	public List<Menu> findLoginUserMenuList(String sessionid)
			throws ServiceException {
		// Each row of the logged-in user's own tree becomes a Menu; no checked flags are set here.
		User user = getLoginUser();
		List<Menu> menuList = new ArrayList<Menu>();
		//获取登录用户菜单树中开放的所有资源
		List<Object[]> tempList = userRightTreeRepository.findUserRightTreeList(user.getSystemId(), user.getId());
		if(CollectionUtils.isNotEmpty(tempList)){
			for(Object[] objs:tempList){
				menuList.add(objsToMenu(objs));
			}
		}
		return menuList;
	}
	/**
	 * 获取可分配给目标用户的菜单，并标记目标用户已有的菜单
	 * 当前登录用户为管理员时，可获取所有资源
	 * 当前登录用户为非管理员时，先查出当前登录用户（父用户）的菜单，而后从其中筛选
	 * （该用户的菜单权限不能超过且只能是父用户菜单权限内的子集）
	 * @param sessionid
	 * @param userId
	 * @return
	 * @throws ServiceException
	 */
	public List<Menu> findUserMenuList(String sessionid, Long userId)
			throws ServiceException {
		User user = getLoginUser();//当前用户,父用户
		List<Menu> menuList = new ArrayList<Menu>();
		if(user != null){
				// An administrator may grant any menu of the system; anyone else may grant only
				// from their own tree.
				if(user.getId().equals(user.getParentId())){
					//如果是管理员
					menuList = getAdminMenuList(user.getSystemId(), userId);
				}else{
					//不是管理员
					menuList = getUserMenuList(user.getSystemId(), user.getId(), userId);
				}
		}
		return menuList;
	}
	
	//保存用户菜单权限
	public int saveUserMenuList(String systemId, Long userId, List<Menu> list)
			throws ServiceException {
		// Replaces the target user's tree: old rows are deleted first, then one row is saved per
		// menu with its pId as parent. The returned count is the number of saves that returned
		// non-null.
		int count = 0;
		//删除目标用户原菜单树
		userRightTreeRepository.deleteByUserId(userId);
		if(CollectionUtils.isNotEmpty(list)){
			for(Menu menu:list){
				UserRightTree tree = new UserRightTree();
				tree.setUserId(userId);
				tree.setMenuId(menu.getId());
				tree.setParentMenuId(menu.getpId());
				UserRightTree urt = userRightTreeRepository.save(tree);
				if(urt != null){
					count ++;
				}
			}
		}
		return count;
	}

	/**
	 * Row columns are read as id, parent id, then two text columns. The first two must hold
	 * numbers, since an empty or null value fails Long.parseLong. A menu whose url contains "home"
	 * or "menu" is marked open.
	 */
	private Menu objsToMenu(Object[] objs){
		Menu menu = new Menu(
				Long.parseLong(toString(objs[0])), 
				Long.parseLong(toString(objs[1])), 
				toString(objs[2]), 
				toString(objs[3])
				);
		//首页显示菜单零级
		if(menu.getUrl().indexOf("home") != -1 || menu.getUrl().indexOf("menu") != -1 ){
			menu.setOpen(true);
		}
		return menu;
	}
	//当前登录用户为管理员时，可获取所有资源
	private List<Menu> getAdminMenuList(Long systemId, Long userId) throws ServiceException{
		List<Menu> menuList = new ArrayList<Menu>();
		List<Long> rightIdList = new ArrayList<Long>();
		List<Object[]> adminTreeList = rightRepository.findAdminTreeList(systemId);
		List<Object[]> userTreeList = userRightTreeRepository.findUserRightTreeList(systemId,userId);
		if(CollectionUtils.isNotEmpty(userTreeList)){
			for(Object[] objs:userTreeList){
				rightIdList.add(Long.parseLong(toString(objs[0])));
			}
		}
		if(CollectionUtils.isNotEmpty(adminTreeList)){
			for(Object[] objs:adminTreeList){
				menuList.add(objsToMenu(objs,rightIdList));
			}
		}
		return menuList;
	}
	
	/**当前登录用户为非管理员时，先查出父用户对应的菜单，而后从其中筛选
	 * （该用户的菜单权限不能超过且只能是父用户菜单权限内的子集）
	 * @param systemId
	 * @param parentUserId
	 * @param userId
	 * @return
	 */
	private List<Menu> getUserMenuList(Long systemId, Long parentUserId, Long userId){
		
		// Like getAdminMenuList, but the candidates are the parent user's own tree, so the target
		// can only be offered menus the parent has. Target entries outside the parent's tree are
		// not returned.
		List<Menu> menuList = new ArrayList<Menu>();
		List<Long> rightIdList = new ArrayList<Long>();
		//查找父用户所有的开放菜单
		List<Object[]> parentUserTreeList = userRightTreeRepository.findUserRightTreeList(systemId, parentUserId);
		//对应userId 选中开放的菜单
		List<Object[]> userTreeList =userRightTreeRepository.findUserRightTreeList(systemId,userId);
		//组装成实体
		if(CollectionUtils.isNotEmpty(userTreeList)){
			for(Object[] objs:userTreeList){
				rightIdList.add(Long.parseLong(toString(objs[0])));
			}
		}
		if(CollectionUtils.isNotEmpty(parentUserTreeList)){
			for(Object[] objs:parentUserTreeList){
				menuList.add(objsToMenu(objs,rightIdList));
			}
		}
		return menuList;		
	}
	
	/**
	 * Same conversion as the one-argument objsToMenu, plus setting checked when the menu id is in
	 * rightIdList; an empty list leaves every menu unchecked.
	 */
	private Menu objsToMenu(Object[] objs,List<Long> rightIdList){
		Menu menu = new Menu(
				Long.parseLong(toString(objs[0])),
				Long.parseLong(toString(objs[1])),
				toString(objs[2]), 
				toString(objs[3])
				);
		//首页显示菜单零级
		if(menu.getUrl().indexOf("home") != -1 || menu.getUrl().indexOf("menu") != -1 ){
			menu.setOpen(true);
		}
		//将用户原有的菜单项设为选中状态
		if(CollectionUtils.isNotEmpty(rightIdList)){
			if(rightIdList.contains(menu.getId())){
				menu.setChecked(true);
			}
		}
		return menu;
	}
	
	/**
	 * Maps null columns to an empty string so that text fields never receive the literal "null".
	 */
	private String toString(Object o){
		if(o == null){
			return "";
		}else{
			return o.toString();
		}
	}
	
	/**
	 * Looks up the user by the given login id rather than from the session, so a user with that id
	 * must exist. Each row maps to a Right, with id, name and content read from the first three
	 * columns.
	 */
	public List<Right> findUserServiceList(String loginId) throws ServiceException {
		User user = getUserByLoginId(loginId);
		List<Right> serviceList = new ArrayList<Right>();
		List<Object[]> tempList = userRepository.findUserServiceList(user.getSystemId(), user.getId());
		for(Object[] objs:tempList){
			Right r = new Right();
			r.setId(Long.parseLong(toString(objs[0])));
			r.setRightName(toString(objs[1]));
			r.setRightContent(toString(objs[2]));
			serviceList.add(r);
		}
		return serviceList;
	}

	/**
	 * Treats the session's user id as a login id; the result is null when no user has it, so
	 * callers that dereference it require a match.
	 */
	private User getLoginUser(){
		String loginId = session().getUserId();
		return getUserByLoginId(loginId);
	}

	/**
	 * 根据登录id获取用户绑定的角色
	 * @param loginId
	 * @return 角色列表
	 */
	public List<Role> findRoleListByLoginId(String loginId) throws ServiceException {
		// Throws ServiceException with code 1 when no user has this login id, instead of returning
		// an empty list.
		User user = getUserByLoginId(loginId);
		if(null !=user ){
			// 查询到此登陆id所对应的角色集合
			return userDao.findRoleByUser(user.getId());
		}else{
			throw new ServiceException(1,"\u7528\u6237\u4e0d\u5b58\u5728!");
		}
	}


}
