/*
 * JPA entity that stores one parent-child edge of a subsystem's menu tree per row, tagged with the
 * subsystem id.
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
 * 子系统菜单树(t_menu_tree): 菜单MENU_ID的父菜单为RIGHT_ID(均为t_right.id, 顶级为0).
 */
@Entity
@Table(name = "t_menu_tree")
public class MenuTree implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	/**
	 * Menu and parent are plain t_right ids, not associations, so building the tree means matching
	 * ids across rows.
	 */
	@Column(name = "menu_id")
	private Long menuId;

	/** 父菜单id */
	@Column(name = "right_id")
	private Long rightId;

	/**
	 * A raw column, unlike Right and Role, which map system_id to the System entity.
	 */
	@Column(name = "system_id")
	private Long systemId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getMenuId() {
		return menuId;
	}

	public void setMenuId(Long menuId) {
		this.menuId = menuId;
	}

	public Long getRightId() {
		return rightId;
	}

	public void setRightId(Long rightId) {
		this.rightId = rightId;
	}

	public Long getSystemId() {
		return systemId;
	}

	public void setSystemId(Long systemId) {
		this.systemId = systemId;
	}
}
