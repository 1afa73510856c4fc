/*
 * JPA entity for t_admin_permission that maps only the identity key, so each row carries nothing
 * but its id.
 */
package com.dev.framework.sso.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 管理员权限(t_admin_permission); InnerAdminPermissionRepository.searchPermission 读取全部行.
 */
@Entity
@Table(name = "t_admin_permission")
public class AdminPermission implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until the entity is persisted; the database identity column then supplies the value.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
