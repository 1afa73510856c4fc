/*
 * JPA entity for one login-log row: the account loginId, the kind of event in logType, the time as
 * text, the client IP and a free remark.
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
 * 登录日志(t_logon_log). logTime为 yyyy-MM-dd HH:mm:ss 文本.
 */
@Entity
@Table(name = "t_logon_log")
public class LogonLog implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "login_id")
	private String loginId;

	/** LogonTypeEnum的值 */
	@Column(name = "log_type")
	private String logType;

	/**
	 * Stored as text rather than a date type, so sorting or range filters on log_time compare
	 * strings; the fixed-width format, largest unit first, keeps string order equal to time order.
	 */
	@Column(name = "log_time")
	private String logTime;

	/**
	 * The accessor pair getLogIP/setLogIP gives bean tools the property name logIP, keeping the
	 * capital IP.
	 */
	@Column(name = "log_ip")
	private String logIP;

	@Column(name = "remark")
	private String remark;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	public String getLogTime() {
		return logTime;
	}

	public void setLogTime(String logTime) {
		this.logTime = logTime;
	}

	public String getLogIP() {
		return logIP;
	}

	public void setLogIP(String logIP) {
		this.logIP = logIP;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
