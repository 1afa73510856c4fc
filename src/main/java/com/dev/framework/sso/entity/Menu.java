/*
 * A serializable value object, not a JPA entity, that carries one menu right into the front-end
 * tree.
 */
package com.dev.framework.sso.entity;

import java.io.Serializable;

/**
 * 菜单树节点(非实体), 字段名与前端树控件一致(id, pId, name, open, checked).
 * 由JPQL select new、原生查询结果(按别名RoleId, id, url, name)及界面JSON构造.
 */
public class Menu implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 菜单权限id(t_right.id) */
	private Long id;

	/** 父菜单id, 顶级为0 */
	private Long pId;

	/** 菜单名称(right_name) */
	private String name;

	/** 菜单内容(right_content) */
	private String url;

	private Long roleId;

	/** 是否展开 */
	private boolean open;

	/** 是否选中 */
	private boolean checked;

	public Menu() {
	}

	/**
	 * Fills the four tree fields only; roleId stays null and open and checked stay false.
	 */
	public Menu(Long id, Long pId, String name, String url) {
		this.id = id;
		this.pId = pId;
		this.name = name;
		this.url = url;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Named getpId/setpId so bean introspection yields the property pId; a getPId would yield PId
	 * instead, because a name whose first two letters are capitals keeps its case.
	 */
	public Long getpId() {
		return pId;
	}

	public void setpId(Long pId) {
		this.pId = pId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Long getRoleId() {
		return roleId;
	}

	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
