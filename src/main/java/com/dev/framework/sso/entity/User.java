/*
 * JPA entity for an account: login id, credentials, display name, state, encryption type, owning
 * system and creating user, plus a count of failed logins. All fields are plain strings or ids
 * rather than associations, so a User loads without joins and links to roles, groups and
 * departments live only on those entities.
 */
package com.dev.framework.sso.entity;

import com.dev.framework.core.annotation.Not2Front;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 用户. t_user的列顺序(id, login_id, password, user_name, salt, user_state, ...) 被按位置读取
 * (QueryPermissionServiceImpl: 1登录账号 3名称 5用户状态), 见sso-schema.sql.
 */
@Entity
@Table(name = "t_user")
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Generated by the identity column on insert; null before.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	/**
	 * The text account name, at column position 1; the generated key sits at position 0.
	 */
	@Column(name = "login_id")
	private String loginId;

	/** 加盐后的密码摘要, 不下发到界面 */
	@Not2Front
	@Column(name = "password")
	private String password;

	@Column(name = "user_name")
	private String userName;

	@Not2Front
	@Column(name = "salt")
	private String salt;

	/**
	 * userState, type and pwdErrorTime are all free text; counting errors means parsing
	 * pwdErrorTime to a number, and a null or non-numeric value is left for the caller to handle.
	 */
	@Column(name = "user_state")
	private String userState;

	@Column(name = "encrypt_type")
	private String encryptType;

	@Column(name = "remark")
	private String remark;

	/** 所属系统 */
	@Column(name = "system_id")
	private Long systemId;

	/** 创建该用户的用户(管理员的parentId为自身id) */
	@Column(name = "parent_id")
	private Long parentId;

	/**
	 * The column is literally named type and stays a String with no enum mapping here.
	 */
	@Column(name = "type")
	private String type;

	/** 连续密码错误次数 */
	@Column(name = "pwd_error_time")
	private String pwdErrorTime;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public String getSalt() {
		return salt;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public String getUserState() {
		return userState;
	}

	public void setUserState(String userState) {
		this.userState = userState;
	}

	public String getEncryptType() {
		return encryptType;
	}

	public void setEncryptType(String encryptType) {
		this.encryptType = encryptType;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Long getSystemId() {
		return systemId;
	}

	public void setSystemId(Long systemId) {
		this.systemId = systemId;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPwdErrorTime() {
		return pwdErrorTime;
	}

	public void setPwdErrorTime(String pwdErrorTime) {
		this.pwdErrorTime = pwdErrorTime;
	}
}
