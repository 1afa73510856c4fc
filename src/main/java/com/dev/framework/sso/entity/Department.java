/*
 * JPA entity for a department: a name, an optional parent department in the same table, and its
 * member users kept in a join table. Parent links let departments nest into a tree, and Group and
 * Role refer to departments through their own join tables.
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
 * 部门(t_department), 可有上级部门; 部门成员在t_ref_department_user.
 */
@Entity
@Table(name = "t_department")
public class Department implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "dep_name")
	private String depName;

	/**
	 * Self-reference through parent_id; a row whose parent_id is null loads with parentDepartment
	 * null, i.e. a top-level department.
	 */
	@ManyToOne
	@JoinColumn(name = "parent_id")
	private Department parentDepartment;

	/**
	 * This side owns the join table, so adding or removing users here and saving the department
	 * inserts or deletes t_ref_department_user rows.
	 */
	@Not2Front
	@ManyToMany
	@JoinTable(name = "t_ref_department_user", joinColumns = @JoinColumn(name = "department_id"), inverseJoinColumns = @JoinColumn(name = "user_id"))
	private Set<User> users = new HashSet<User>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDepName() {
		return depName;
	}

	public void setDepName(String depName) {
		this.depName = depName;
	}

	public Department getParentDepartment() {
		return parentDepartment;
	}

	public void setParentDepartment(Department parentDepartment) {
		this.parentDepartment = parentDepartment;
	}

	public Set<User> getUsers() {
		return users;
	}

	public void setUsers(Set<User> users) {
		this.users = users;
	}
}
