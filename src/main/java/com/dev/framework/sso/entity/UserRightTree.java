/*
 * JPA entity for one row of t_user_right_tree. Each row links a user id to a menu id and that
 * menu's parent menu id. The class has plain getters and setters, with no checks or logic between
 * the fields.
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
 * 用户菜单树(t_user_right_tree).
 */
@Entity
@Table(name = "t_user_right_tree")
public class UserRightTree implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primary key assigned by the database identity column on insert, so it stays null on a new
	 * instance until the entity is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "user_id")
	private Long userId;

	@Column(name = "menu_id")
	private Long menuId;

	/**
	 * No JPA relation is mapped: the three ids are bare Long columns, and the wrapper type lets
	 * each of them be null.
	 */
	@Column(name = "parent_menu_id")
	private Long parentMenuId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getMenuId() {
		return menuId;
	}

	public void setMenuId(Long menuId) {
		this.menuId = menuId;
	}

	public Long getParentMenuId() {
		return parentMenuId;
	}

	public void setParentMenuId(Long parentMenuId) {
		this.parentMenuId = parentMenuId;
	}
}
