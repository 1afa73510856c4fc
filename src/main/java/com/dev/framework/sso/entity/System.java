/*
 * JPA entity for a subsystem with an id and a name, whose toString yields JSON.
 */
package com.dev.framework.sso.entity;

import com.google.gson.Gson;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 子系统(t_system). 名称列为system_name, RoleRepository的HQL子查询直接引用该列名.
 */
@Entity
@Table(name = "t_system")
public class System implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "system_name")
	private String sysName;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSysName() {
		return sysName;
	}

	public void setSysName(String sysName) {
		this.sysName = sysName;
	}

	/**
	 * The JSON form: RoleServiceImpl.findBySystemEntity reads the session's "system" back from it.
	 */
	@Override
	public String toString() {
		// Gson writes the instance fields under their Java names and skips static and null ones,
		// e.g. id 3 and name sales give {"id":3,"sysName":"sales"}; renaming sysName changes the
		// JSON and what is read back.
		return new Gson().toJson(this);
	}
}
