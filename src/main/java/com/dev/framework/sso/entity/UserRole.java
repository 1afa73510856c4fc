/*
 * Serializable bean that pairs a role's id, name and description with a flag. It carries no JPA
 * mapping, so it is never read from or written to a table directly.
 */
package com.dev.framework.sso.entity;

import java.io.Serializable;

/**
 * 可分配给用户的角色(非实体), checked表示该用户已拥有此角色.
 */
public class UserRole implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long roleId;

	private String roleName;

	private String roleDesc;

	/**
	 * Primitive boolean, so it defaults to false (role not held) until setChecked is called.
	 */
	private boolean checked;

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

	public String getRoleDesc() {
		return roleDesc;
	}

	public void setRoleDesc(String roleDesc) {
		this.roleDesc = roleDesc;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
