/*
 * JPA entity for a role inside one subsystem, tying a set of rights to the users, departments and
 * groups that hold it. Only the rights are fetched with the role; the three holder sets load on
 * demand. Each association is owned here, so editing a set and saving the role rewrites the
 * matching join table.
 */
package com.dev.framework.sso.entity;

import com.dev.framework.core.annotation.Not2Front;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 角色(t_role), 属于一个子系统. 权限(t_ref_role_right)随角色立即加载, 供登录后取权限;
 * 用户/部门/组的关联(t_ref_role_user, t_ref_role_department, t_ref_role_group)延迟加载且不下发到界面.
 */
@Entity
@Table(name = "t_role")
public class Role implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "role_name")
	private String roleName;

	@Column(name = "role_desc")
	private String roleDesc;

	/**
	 * System is the entity in this package, which shadows java.lang.System here.
	 */
	@ManyToOne
	@JoinColumn(name = "system_id")
	private System system;

	/** 创建该角色的用户id */
	@Column(name = "user_id")
	private Long userId;

	/**
	 * Eager: loading a Role also loads all its rights, and each Right eagerly loads its System, so
	 * a role with many rights brings that many rows on each fetch.
	 */
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "t_ref_role_right", joinColumns = @JoinColumn(name = "role_id"), inverseJoinColumns = @JoinColumn(name = "right_id"))
	private Set<Right> rights = new HashSet<Right>();

	/**
	 * Default lazy fetch for ManyToMany: these sets are loaded on first access, which needs an
	 * open persistence context; reading them after it closes may fail.
	 */
	@Not2Front
	@ManyToMany
	@JoinTable(name = "t_ref_role_user", joinColumns = @JoinColumn(name = "role_id"), inverseJoinColumns = @JoinColumn(name = "user_id"))
	private Set<User> users = new HashSet<User>();

	@Not2Front
	@ManyToMany
	@JoinTable(name = "t_ref_role_department", joinColumns = @JoinColumn(name = "role_id"), inverseJoinColumns = @JoinColumn(name = "department_id"))
	private Set<Department> departments = new HashSet<Department>();

	@Not2Front
	@ManyToMany
	@JoinTable(name = "t_ref_role_group", joinColumns = @JoinColumn(name = "role_id"), inverseJoinColumns = @JoinColumn(name = "group_id"))
	private Set<Group> groups = new HashSet<Group>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public System getSystem() {
		return system;
	}

	public void setSystem(System system) {
		this.system = system;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Set<Right> getRights() {
		return rights;
	}

	public void setRights(Set<Right> rights) {
		this.rights = rights;
	}

	public Set<User> getUsers() {
		return users;
	}

	public void setUsers(Set<User> users) {
		this.users = users;
	}

	public Set<Department> getDepartments() {
		return departments;
	}

	public void setDepartments(Set<Department> departments) {
		this.departments = departments;
	}

	public Set<Group> getGroups() {
		return groups;
	}

	public void setGroups(Set<Group> groups) {
		this.groups = groups;
	}
}
