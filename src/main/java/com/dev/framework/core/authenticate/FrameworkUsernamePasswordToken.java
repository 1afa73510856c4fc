/*
 * Extends Shiro's UsernamePasswordToken with a logon type fixed at construction, and an ip and a
 * string parameter map set afterwards. DefaultRealm casts its token to this type and passes the
 * type and ip on to the login check.
 */
package com.dev.framework.core.authenticate;

import java.util.Map;

import org.apache.shiro.authc.UsernamePasswordToken;

/**
 * A login's user name and password with its logon type, client ip and extra parameters.
 */
public class FrameworkUsernamePasswordToken extends UsernamePasswordToken {

	private static final long serialVersionUID = 1L;

	private String type;

	private String ip;

	private Map<String, String> params;

	public FrameworkUsernamePasswordToken(String username, String password, String host, String type) {
		super(username, password, host);
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}
}
