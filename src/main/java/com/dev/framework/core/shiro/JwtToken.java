/*
 * Holds a signed compact JWT string together with its generated JWT id, as filled in by
 * JwtUtils.createToken.
 */
package com.dev.framework.core.shiro;

import java.io.Serializable;

/**
 * 
 * JWT令牌及其ID。
 * 
 *
 */
public class JwtToken implements Serializable {
	private static final long serialVersionUID = -1370279985952922994L;

	private String jwt;

	private String jwtId;

	public String getJwt() {
		return jwt;
	}

	public void setJwt(String jwt) {
		this.jwt = jwt;
	}

	public String getJwtId() {
		return jwtId;
	}

	public void setJwtId(String jwtId) {
		this.jwtId = jwtId;
	}
}
