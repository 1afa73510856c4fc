/*
 * A Shiro realm that hands the password check to LoginService and builds permissions from
 * UserService. Shiro calls doGetAuthenticationInfo with the login token, which must be a
 * FrameworkUsernamePasswordToken. That method passes name, password, logon type and ip to
 * LoginService and fails the login on a false answer. Later, doGetAuthorizationInfo takes the user
 * name stored as principal, asks for that user's role list, and turns it into string permissions.
 */
package com.dev.framework.core.authenticate;

import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.sso.service.LoginService;
import com.dev.framework.sso.service.UserService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.springframework.context.annotation.Lazy;

/**
 * The realm used when realm.bean.name names none: the SSO LoginService checks the user name and
 * password, and the rights of the user's roles are its permissions.
 */
@Named
@Singleton
public class DefaultRealm extends AuthorizingRealm {

	@Inject
	@Lazy
	private LoginService loginService;

	@Inject
	@Lazy
	private UserService userService;

	public DefaultRealm() {
		// LoginService has checked the password already
		setCredentialsMatcher(new AllowAllCredentialsMatcher());
	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authenticationToken) throws AuthenticationException {
		// Any other token type fails here with a ClassCastException before LoginService is asked.
		FrameworkUsernamePasswordToken token = (FrameworkUsernamePasswordToken) authenticationToken;
		// A missing password reaches LoginService as null, not as an empty string.
		String password = token.getPassword() == null ? null : new String(token.getPassword());
		if (!loginService.isAuthenticatedUser(token.getUsername(), password, token.getType(), token.getIp())) {
			throw new IncorrectCredentialsException("login failed: " + token.getUsername());
		}
		// The user name becomes the principal that doGetAuthorizationInfo reads back; the
		// credentials stored here are never compared, because the matcher accepts everything.
		return new SimpleAuthenticationInfo(token.getUsername(), token.getCredentials(), getName());
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		// This is the user name stored as principal at login.
		String loginId = (String) getAvailablePrincipal(principals);
		SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
		try {
			info.setStringPermissions(userService.getAllPermissionsFromRoles(userService.findRoleListByLoginId(loginId)));
		} catch (ServiceException e) {
			// The checked ServiceException becomes Shiro's unchecked AuthorizationException,
			// keeping the service's message and cause.
			throw new AuthorizationException(e.getErrorMsg(), e);
		}
		return info;
	}
}
