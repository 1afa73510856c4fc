/*
 * Writes and reads users and their role links through UserRepository, RoleRepository and the
 * EntityManager. New users get the Encrypt_Md5 encrypt type and a fresh salt from CommonUtils, and
 * their password is run through getEncrypt with that salt; changePassword and changePwd redo the
 * salt and hash the same way. Role membership changes go through the Role entity's users
 * collection. Removal by login id disables the user and deletes its t_ref_role_user rows with
 * native SQL. getRoleParam fills a static map, shared by all instances, from each system id to
 * that system's first role id.
 */
package com.dev.framework.sso.dao;

import com.dev.framework.core.annotation.Changeable;
import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.sso.entity.Role;
import com.dev.framework.sso.entity.User;
import com.dev.framework.sso.entity.UserManager;
import com.dev.framework.sso.enums.EncryptEnum;
import com.dev.framework.sso.enums.UserStateEnum;
import com.dev.framework.sso.util.CommonUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named
public class UserDao {
	@Inject
	UserRepository userRepository;
	
	@Inject
	RoleRepository roleRepository;
	
	@Inject
	EntityManager em;
	
	/**
	 * 超级管理员角色资源
	 */
	private static final Map<Long, Long> SUP_ROLE = Collections.synchronizedMap(new HashMap<Long, Long>());
	
	public static final Log logger = LogFactory.getLog(UserDao.class);
	
	/**
	 * 功能描述: 获取系统超级管理员角色id
	 * 1.session中获取systemId
	 * 2.通过systemId获取系统角色列表
	 * 3.获取第一个角色id
	 */
	public Map<Long, Long> getRoleParam(FrameworkSession session){
		
		// The attribute goes through string concatenation, so it may hold a Long or a numeric
		// String, and a missing attribute becomes "null", which makes Long.valueOf throw
		// NumberFormatException. The lowest role id per system is cached once and not refreshed,
		// so roles 5 and 9 of system 2 store 2→5.
		Long systemId = Long.valueOf("" + session.getAttribute("systemId"));
		if(!SUP_ROLE.containsKey(systemId)){
			String hql = "from Role r where r.system.id=?1 order by r.id asc";
			Query query = em.createQuery(hql).setParameter(1, systemId);
			List<Role> list = query.getResultList();
			// A system with no roles stores nothing, so the query runs again on the next call.
			if(list!=null&&list.size()>0){
				SUP_ROLE.put(systemId, list.get(0).getId());
			}
		}
		// Returns the whole shared map, not just this system's entry, so callers look up systemId
		// themselves.
		return SUP_ROLE;
	}
	
	
	/**
	 * 功能描述:保存用户信息
	 */
	@Changeable
    public UserManager saveUser(Long systemId, Long parentId, UserManager userManager, String state) throws Exception
    {
      logger.info("保存用户信息");
	  User user = null;	  
	  try {			
			// Builds the user from the form, replaces the plain password with the salted hash,
			// sets state, system, parent and type, and then copies the stored state and generated
			// id back into userManager, which is also the return value.
			user = createUserObject(userManager.getLoginId(),userManager.getPassword(),userManager.getUserName(),
					userManager.getRemark());
			user.setEncryptType(EncryptEnum.Encrypt_Md5.getValue());
	   		user.setSalt(CommonUtils.getInstance().getSalt());
	   		// The salt must be set before this line because the hash reads it back from the user;
	   		// the array holds the password first and the salt second.
	   		user.setPassword(CommonUtils.getInstance().getEncrypt(new String[] { user.getPassword(), user.getSalt() }));
	   		user.setUserState(state);
	   		user.setSystemId(systemId);
	   		user.setParentId(parentId);
	   		user.setType(userManager.getType());
	   		userRepository.save(user);
	   		userManager.setUserState(user.getUserState());
	   		userManager.setUserId(user.getId());
	      } catch (Exception e) {
	    	// Errors are logged and rethrown unchanged.
	    	logger.error("用户信息保存失败", e);
	  		throw e;
	      }
        
      return userManager;
    }
	
	/**
	 * 功能描述:修改用户基础信息
	 */
	@Changeable
	 public UserManager updateUser(UserManager userManager) throws Exception
	 {
       logger.info("修改用户基础信息");
	   try {
    		// A user id with no row is skipped without error. Only type, remark and userName
    		// change; the password and state stay as stored.
    		User user=em.find(User.class, userManager.getUserId());
    		if(user!=null){
    			user.setType(userManager.getType());
    			user.setRemark(userManager.getRemark());	
    			user.setUserName(userManager.getUserName());
    			em.persist(user);
    		}
		} catch (Exception e) {
		   logger.error("用户基础信息修改失败", e);
		   throw e;
		}
	     return userManager;
	 }
	
	/**
	 * 功能描述:将用户与角色的对应关系清除
	 */
	@Changeable
    public void remove(UserManager userManager) throws Exception {
       // The link is changed from the role side: removing the user from role.getUsers() and
       // merging the role drops it. If either lookup finds nothing, nothing happens.
       Role role=em.find(Role.class, userManager.getRoleId());
       User user=em.find(User.class, userManager.getUserId());
       if(role!=null&&user!=null){
    		role.getUsers().remove(user);
    		em.merge(role);
       }
    }
	
	
	/**
	 * 功能描述:创建用户与角色对应关系
	 */
	@Changeable
	 public void saveRef(UserManager userManager) throws Exception
	 {
     // Adds the link from the role side, with the same skip when the role or the user is missing.
     Role role=em.find(Role.class, userManager.getRoleId());
     User user=em.find(User.class, userManager.getUserId());
     if(role!=null&&user!=null){
	   role.getUsers().add(user);
	   em.merge(role);
     }
	 }
	
	/**
	 * 功能描述:给指定角色创建用户
	 */
	@Changeable
	public int createMember(Long roleId,String loginId, String userName, String password) {
		// Returns 1 when the login id already exists and 0 after creating the user. Unlike
		// saveUser, the new user gets state USER_STATE_NORML and no system, parent or type.
		User user = userRepository.findByLoginId(loginId);
		if (user != null) {
			return 1;
		}
		user = createUserObject(loginId, password, userName,"");
		user.setEncryptType(EncryptEnum.Encrypt_Md5.getValue());
		user.setSalt(CommonUtils.getInstance().getSalt());
		user.setPassword(CommonUtils.getInstance().getEncrypt(new String[] {user.getPassword(), user.getSalt() }));
		user.setUserState(UserStateEnum.USER_STATE_NORML.getValue());
		// The instance returned by save is used from here on, and that is the one added to the
		// role.
		user=userRepository.save(user);
		Role role=em.find(Role.class, roleId);
		role.getUsers().add(user);		
		em.persist(role);		
		return 0;
	}
	
	/**
	 * 功能描述:创建用户对象
	 */
	private User createUserObject(String loginId, String password, String userName,String remark) {
		User user = new User();
		user.setLoginId(loginId);
		user.setPassword(password);
		user.setUserName(userName);
		user.setRemark(remark);
		return user;
	}
	
	/**
	 * 功能描述:更改用户密码
	 */
	@Changeable
	public void changePassword(String loginId, String password) throws Exception {
		// An unknown login id is ignored without error.
		User user= userRepository.findByLoginId(loginId);
		if(user!=null){
			user.setSalt(CommonUtils.getInstance().getSalt());
			user.setPassword(CommonUtils.getInstance().getEncrypt(new String[] {password, user.getSalt() }));
			userRepository.save(user);
		}
	}
	
	/**
	 * 功能描述:通过人员id查找角色关系
	 */
	@Changeable
	public List<Role> findRoleByUser(Long id){
		// The native query returns numeric values whose Java type depends on the driver, so each
		// is turned into a Long through its string form before the repository lookup.
		Query query=em.createNativeQuery("select r.role_id from t_ref_role_user r where r.user_id=?1");
		query.setParameter(1, id);
		List roleIds=query.getResultList();
		List<Long> role_ids=new ArrayList<Long>();
		for (int i = 0; i < roleIds.size(); i++) {
			role_ids.add(Long.parseLong(roleIds.get(i).toString()));
		}
		return roleRepository.findByIdIn(role_ids);
	}
	
	
	/**
	 * 获取拥有子系统角色的管理员用户id
	 */
	@Changeable
	public List<Long> getAdminUser() {
		List<Long> res = new ArrayList<Long>();
		// Reads every user id in t_ref_sysrole_user without distinct, so a user with several rows
		// appears more than once. BigDecimal and BigInteger values are both converted because
		// either can come back for a numeric column, and values of other types are dropped.
		Query query=em.createNativeQuery("select r.user_id from t_ref_sysrole_user r ");
		List<BigInteger> result = query.getResultList();
		if(null != result && result.size() > 0){
			for(Iterator it = result.iterator(); it.hasNext();){
				Object object =it.next();
				if(object instanceof BigDecimal){
					res.add(((BigDecimal) object).longValue());
					continue;
				}
				if(object instanceof BigInteger){
					res.add(((BigInteger) object).longValue());
				}
			}
		}
		return res;
		
	}
	
	
	/**
	 * 功能描述:删除用户
	 */
	@Changeable
	public int remove(String loginId) throws Exception {
		// Returns 1 for an unknown login id. Otherwise the user row is kept but set to
		// USER_STATE_FORBID, and the method returns 0.
		User user= userRepository.findByLoginId(loginId);
		if(null == user) {
			return 1;
		}
		logger.info("更新用户状态为无效");
		user.setUserState(UserStateEnum.USER_STATE_FORBID.getValue());
		// flush writes the state change before the native delete runs, since native queries work
		// on the database and not on the persistence context.
		em.flush();
		
		Query query=em.createNativeQuery("delete from t_ref_role_user  where user_id=?1");
		query.setParameter(1, user.getId());
		// count is only logged, and the return value does not depend on how many role links were
		// removed.
		int count=query.executeUpdate();
		logger.info("解除用户与所有角色对应关系: "+count);
		return 0;
	}
	
	/**
	 * 功能描述:修改密码
	 */
	@Changeable
	public int changePwd(User user, String newPwd) throws ServiceException {
		// Works on the given User object directly without a lookup and always returns 0.
		user.setSalt(CommonUtils.getInstance().getSalt());
		user.setPassword(CommonUtils.getInstance().getEncrypt(new String[] {newPwd, user.getSalt() }));
		userRepository.save(user);
		return 0;
	}
	
	
	
}
