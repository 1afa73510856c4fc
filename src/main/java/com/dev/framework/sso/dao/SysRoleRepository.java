package com.dev.framework.sso.dao;

import com.dev.framework.core.annotation.EntityClass;
import com.dev.framework.core.annotation.Forbid;
import com.dev.framework.core.annotation.Gateway;
import com.dev.framework.sso.entity.SysRole;
import com.dev.framework.sso.entity.User;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * 子系统操作员角色接口
 *
 */
@Repository("sysRoleRepository")
@EntityClass(entityClass=SysRole.class)
@Forbid(forbiddenMethods={"deleteAll"})
@Gateway
public interface SysRoleRepository extends CrudRepository<SysRole, Long>{
	/**
	 * 功能描述:分页查找操作人员角色
	 */
	Iterable<SysRole> findAll(Pageable pageable);

	/**
	 * 功能描述:通过系统名称模糊查询
	 */
	List<SysRole> findBysystem_sysNameContaining(String systemName);

	/**
	 * 功能描述:分页通过系统名称模糊查询
	 */
	Page<SysRole> findBysystem_sysNameContaining(String systemName, Pageable pagable); 

	/**
	 * 功能描述:通过系统查询
	 */
	@Query("from SysRole r where r.system=?1")
	List<SysRole> findBysystemContaining(com.dev.framework.sso.entity.System system); 

	/**
	 * 功能描述:分页通过系统查询
	 */
	@Query("from SysRole r where r.system=?1")
	Page<SysRole> findBysystemContaining(com.dev.framework.sso.entity.System system, Pageable pageable); 
	
	/**
	 * 功能描述:根据用户查询一个或多个系统角色
	 */
	List<SysRole> findByUsersIn(Set<User> users);
}
