/*
 * JPA entity for a signed-in session record: account, client IP, login time as text and the
 * session id.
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
 * 在线用户(t_online_user), 每个登录账号+IP一行. logTime为 yyyy-MM-dd HH:mm:ss 文本.
 */
@Entity
@Table(name = "t_online_user")
public class OnlineUser implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "login_id")
	private String loginId;

	@Column(name = "log_ip")
	private String logIP;

	/**
	 * Text, not a date type, so ordering or filtering by log_time compares strings.
	 */
	@Column(name = "log_time")
	private String logTime;

	/**
	 * Plain text column; the entity keeps no link to any live session object, only this id.
	 */
	@Column(name = "session_id")
	private String sessionId;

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

	public String getLogIP() {
		return logIP;
	}

	public void setLogIP(String logIP) {
		this.logIP = logIP;
	}

	public String getLogTime() {
		return logTime;
	}

	public void setLogTime(String logTime) {
		this.logTime = logTime;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
