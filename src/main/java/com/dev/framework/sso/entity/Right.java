/*
 * JPA entity for a permission resource that belongs to one subsystem; the prefix of rightContent
 * tells menu rights from service rights. Role holds rights through t_ref_role_right, and
 * MenuService and MenuTree refer to rights by their ids.
 */
package com.dev.framework.sso.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 权限资源(t_right): 菜单(right_content以menu开头)与服务(以service开头).
 */
@Entity
@Table(name = "t_right")
public class Right implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "right_name")
	private String rightName;

	/** 权限内容, 如 menu... / service:接口名.方法名 */
	@Column(name = "right_content")
	private String rightContent;

	/**
	 * ManyToOne loads eagerly by default, so each Right fetched, including every right a Role
	 * loads eagerly, brings its System along; System resolves to this package's entity, not
	 * java.lang.System.
	 */
	@ManyToOne
	@JoinColumn(name = "system_id")
	private System system;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getRightName() {
		return rightName;
	}

	public void setRightName(String rightName) {
		this.rightName = rightName;
	}

	public String getRightContent() {
		return rightContent;
	}

	public void setRightContent(String rightContent) {
		this.rightContent = rightContent;
	}

	public System getSystem() {
		return system;
	}

	public void setSystem(System system) {
		this.system = system;
	}
}
