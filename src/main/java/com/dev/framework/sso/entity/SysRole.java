/*
 * JPA entity naming the administrators of one subsystem: a link to the System and the set of users
 * holding that role.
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
 * 子系统管理员角色(t_sys_role): 持有者(t_ref_sysrole_user)是该子系统的管理员.
 */
@Entity
@Table(name = "t_sys_role")
public class SysRole implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	/**
	 * System resolves to this package's entity; ManyToOne loads it eagerly by default.
	 */
	@ManyToOne
	@JoinColumn(name = "system_id")
	private System system;

	/**
	 * Owned here: changes to this set are written to t_ref_sysrole_user when the role is saved,
	 * and it loads lazily on first access.
	 */
	@Not2Front
	@ManyToMany
	@JoinTable(name = "t_ref_sysrole_user", joinColumns = @JoinColumn(name = "sysrole_id"), inverseJoinColumns = @JoinColumn(name = "user_id"))
	private Set<User> users = new HashSet<User>();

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
}
