/*
 * JPA entity with one row per role, menu and parent menu, giving each role its own copy of the
 * menu tree edges.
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
 * 角色菜单树(t_role_right_tree).
 */
@Entity
@Table(name = "t_role_right_tree")
public class RoleRightTree implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "role_id")
	private Long roleId;

	@Column(name = "menu_id")
	private Long menuId;

	@Column(name = "parent_menu_id")
	private Long parentMenuId;

	/**
	 * Needed by JPA, which instantiates entities through a no-argument constructor.
	 */
	public RoleRightTree() {
	}

	/** RoleRightTreeRepository.findDistinctList 的 select new 使用 */
	public RoleRightTree(Long menuId, Long parentMenuId) {
		// roleId and id stay null here, so each projected object is only a menu and parent pair
		// with no role attached.
		this.menuId = menuId;
		this.parentMenuId = parentMenuId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getRoleId() {
		return roleId;
	}

	public void setRoleId(Long roleId) {
		this.roleId = roleId;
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
