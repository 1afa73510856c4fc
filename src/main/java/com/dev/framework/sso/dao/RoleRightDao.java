/*
 * Maintains the links between roles and rights whose content starts with "service", using the
 * injected EntityManager and the t_ref_role_right join table. updateRoleRight adds such rights
 * through the Role entity's rights collection. saveRoleServiceRight and saveRoleServiceRightNoDel
 * write join rows with native SQL: the first deletes the role's existing rows for the given rights
 * and then reinserts them, while the second skips pairs that already exist. queryAllService and
 * queryServiceById only read, and deleteByRoleId clears every row of a role.
 */
package com.dev.framework.sso.dao;

import com.dev.framework.core.annotation.Changeable;
import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.sso.entity.Right;
import com.dev.framework.sso.entity.Role;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named
public class RoleRightDao {
	
	@Inject
	EntityManager em;
	private static final Log logger = LogFactory.getLog (RoleRightDao.class);
	
	@Changeable
	public void updateRoleRight(Long roleId,Long systemId){
		logger.info("更新角色service访问权限");
		Role role=em.find(Role.class, roleId);
		// The like pattern keeps only rights whose content begins with "service", and t.system.id
		// limits the result to one system.
		Query query=em.createQuery(" from Right t where t.rightContent like 'service%' and t.system.id=?1");
	    query.setParameter(1, systemId);
	    List<Right> list=query.getResultList();
	    logger.info("更新角色service权限");
		for(Right right:list){
			role.getRights().add(right);
        	em.merge(role);
		}
	}
	
	 public List<Right> queryAllService() throws ServiceException {
	    Query query = em.createQuery(" from Right t where t.rightContent like 'service%'");
	    return query.getResultList();
	}
	 
	public List<Right> queryServiceById( Long id) throws ServiceException {
		// A null id returns null rather than an empty list, so callers must check for null before
		// iterating.
		if(id==null){
			return null;
		}
	    Query query=em.createQuery(" from Right t where t.rightContent like 'service%' and t.id=?1");
	    query.setParameter(1, id);
	    return query.getResultList();
	}
	
	/**
	 * 更新角色对应service访问权限
	 */
	@Changeable
	public int saveRoleServiceRight(Long roleId, List<Right> list) throws ServiceException{
		// The method deletes and then reinserts, and count adds up the executeUpdate results, so
		// two rights give 2.
		int count =0;
		// deleteHis must run first; without it, a right already bound to the role would be
		// inserted again. It returns the right ids in list order for the loop below.
		List<Long> ids = deleteHis( roleId, list);
		Iterator<Long> iter = ids.iterator();
        logger.info("开始重新插入角色对应service权限");
        while (iter.hasNext()) {
        	Query query = em.createNativeQuery("insert into t_ref_role_right (role_id,right_id) values(:roleId,:rightId)");
        	query.setParameter("roleId", roleId);
        	query.setParameter("rightId", iter.next());
        	count += query.executeUpdate();
        }
        logger.info("插入角色对应service权限完成!");
        return count;
	}
	
	
	/**
	 * Inserts join rows without deleting first. For each right, a select on the same role and
	 * right runs first, so count covers only the rows added by this call.
	 */
	@Changeable
	public int saveRoleServiceRightNoDel(Long roleId, List<Right> list) throws ServiceException{
		int count =0;
		Iterator<Right> iter = list.iterator();
        logger.info("开始重新插入角色对应service权限");
        while (iter.hasNext()) {
            Right right = iter.next();
            Query queryRepeat = em.createNativeQuery("select * from t_ref_role_right where role_id=:roleId and right_id=:rightId");
        	queryRepeat.setParameter("roleId", roleId);
        	queryRepeat.setParameter("rightId", right);
        	List repeatList=queryRepeat.getResultList();
            // Any existing row for the pair skips the insert, so running again with the same list
            // adds nothing.
            if(repeatList!=null&&repeatList.size()>0){
            	continue;
            }
        	Query query = em.createNativeQuery("insert into t_ref_role_right (role_id,right_id) values(:roleId,:rightId)");
        	query.setParameter("roleId", roleId);
        	query.setParameter("rightId", right);
        	count += query.executeUpdate();
        }
        logger.info("插入角色对应service权限完成!");
        return count;
	}
	
	/**
	 * Collects the ids of the given rights in order and deletes the role's join rows for all of
	 * them in one statement.
	 */
	private List<Long> deleteHis(Long roleId, List<Right> list) throws ServiceException {
		List<Long> ids = new ArrayList<Long>();
		Iterator<Right> iter = list.iterator();
		while (iter.hasNext()) {
			ids.add(iter.next().getId());
		}    
		logger.info("开始清理该角色原有service绑定关系");    
		Query query=em.createNativeQuery("delete from t_ref_role_right  where role_id =:roleId and right_id in(:rightId)");
		  
		query.setParameter("roleId", roleId);
		query.setParameter("rightId", ids);
		// an empty list has nothing to delete, and "in ()" is no valid SQL
		if (!ids.isEmpty()) {
			query.executeUpdate();
		}
		
		logger.info("清理该角色原有service绑定关系成功");
		return ids;
	}
	
	/**
	 * 删除该角色原有权限绑定关系
	 */
	@Changeable
	public void deleteByRoleId(Long roleId) throws ServiceException{
		logger.info("开始清理该角色原有权限绑定关系");
    	// Removes every join row of the role with one native delete, whether the right is a
    	// service right or not.
    	Query query=em.createNativeQuery("delete from t_ref_role_right  where role_id =:roleId");
		query.setParameter("roleId", roleId);
		query.executeUpdate();
		logger.info("清理该角色原有权限绑定关系成功");
	}
	
}
