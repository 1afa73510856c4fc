/*
 * JPA entity linking a menu right to a service right, both being ids of rows in t_right.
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
 * 菜单与服务权限的对应(t_menu_service): 菜单权限RIGHT_ID开放服务权限SERVICE_ID(均为t_right.id).
 */
@Entity
@Table(name = "t_menu_service")
public class MenuService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	/**
	 * Plain Long ids rather than Right associations, so loading a row never loads Right entities;
	 * callers resolve the ids themselves.
	 */
	@Column(name = "right_id")
	private Long rightId;

	@Column(name = "service_id")
	private Long serviceId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getRightId() {
		return rightId;
	}

	public void setRightId(Long rightId) {
		this.rightId = rightId;
	}

	public Long getServiceId() {
		return serviceId;
	}

	public void setServiceId(Long serviceId) {
		this.serviceId = serviceId;
	}
}
