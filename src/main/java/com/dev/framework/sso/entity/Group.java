/*
 * JPA entity for a user group: it belongs to one System and has two member sets, users and
 * departments, each stored in its own join table. Role links to groups through its own
 * t_ref_role_group table.
 */
package com.dev.framework.sso.entity;

import com.dev.framework.core.annotation.Not2Front;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 用户组(t_group), 属于一个子系统; 成员为用户(t_ref_group_user)和部门(t_ref_group_department).
 */
@Entity
@Table(name = "t_group")
public class Group implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	/**
	 * System here is the entity class of this package, which shadows java.lang.System throughout
	 * this file; the column system_id holds its id.
	 */
	@ManyToOne
	@JoinColumn(name = "system_id")
	private System system;

	/**
	 * Both member sets are owned by Group, so adding or removing elements and saving the group
	 * rewrites the matching join-table rows; neither is sent to the front end.
	 */
	@Not2Front
	@ManyToMany
	@JoinTable(name = "t_ref_group_user", joinColumns = @JoinColumn(name = "group_id"), inverseJoinColumns = @JoinColumn(name = "user_id"))
	private Set<User> users = new HashSet<User>();

	@Not2Front
	@ManyToMany
	@JoinTable(name = "t_ref_group_department", joinColumns = @JoinColumn(name = "group_id"), inverseJoinColumns = @JoinColumn(name = "department_id"))
	private Set<Department> departments = new HashSet<Department>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public System getSystem() {
		return system;
	}

	public void setSystem(System system) {
		this.system = system;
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
}
