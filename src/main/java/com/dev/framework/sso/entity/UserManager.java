/*
 * Serializable view object, not a JPA entity, that queries fill by constructor and forms fill by
 * setters. Each constructor fills a different subset: the six-argument one leaves the role fields
 * and password null, the seven-argument one leaves type and password null.
 */
package com.dev.framework.sso.entity;

import java.io.Serializable;

/**
 * 用户管理视图(非实体): 用户基本信息, 可附带一个角色.
 */
public class UserManager implements Serializable {

	private static final long serialVersionUID = 1L;

	private String loginId;

	/** 新建用户时的明文密码 */
	private String password;

	private String userName;

	private String remark;

	private String userState;

	private Long userId;

	/** userManagerTypeEnum的值 */
	private String type;

	/**
	 * Set only by the seven-argument constructor or by setters.
	 */
	private Long roleId;

	private String roleName;

	/**
	 * Used when binding from a form or JSON, where setters can fill every field including
	 * password.
	 */
	public UserManager() {
	}

	/** UserRepository 的 select new 使用 */
	public UserManager(String loginId, String userName, String remark, String userState, Long userId, String type) {
		// Argument order must match the select new expression position by position, since JPQL
		// binds constructor arguments by order, not by name.
		this.loginId = loginId;
		this.userName = userName;
		this.remark = remark;
		this.userState = userState;
		this.userId = userId;
		this.type = type;
	}

	/** 用户与一个角色的对应 */
	public UserManager(String loginId, String userName, Long roleId, String roleName, String remark,
			String userState, Long userId) {
		// Here roleId and roleName come third and fourth, unlike the field order, so a select new
		// for this form must list them there.
		this.loginId = loginId;
		this.userName = userName;
		this.roleId = roleId;
		this.roleName = roleName;
		this.remark = remark;
		this.userState = userState;
		this.userId = userId;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getUserState() {
		return userState;
	}

	public void setUserState(String userState) {
		this.userState = userState;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getRoleId() {
		return roleId;
	}

	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
}
