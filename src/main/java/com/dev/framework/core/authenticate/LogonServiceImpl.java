/*
 * Logs a user in through Apache Shiro: an optional captcha check against the current session, a
 * login of a fresh subject with a framework token, and translation of Shiro failures into numbered
 * ServiceExceptions. After success it copies the realm's string permissions into the Shiro
 * session, wraps that session in a FrameworkSession and stores it as the current session. It then
 * invokes, in listed order, the LogonCallback beans named in the logon.callback.names property.
 * RealmFactory supplies the realm whose authorization cache provides the permissions.
 */
package com.dev.framework.core.authenticate;

import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.core.session.FrameworkSessionImpl;
import com.dev.framework.core.shiro.RuntimeAuthenticationException;
import com.dev.framework.core.shiro.ServiceAuthenticationException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.ConcurrentAccessException;
import org.apache.shiro.authc.ExcessiveAttemptsException;
import org.apache.shiro.authc.ExpiredCredentialsException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.springframework.context.ApplicationContext;

@Named
public class LogonServiceImpl implements LogonService {

	private static final Log logger = LogFactory.getLog(LogonServiceImpl.class);

	/**
	 * Used only to look up the callback beans by name.
	 */
	@Inject
	private ApplicationContext context;

	/**
	 * Supplies the realm whose authorization cache is read for permissions.
	 */
	@Inject
	private RealmFactory realmFactory = null;

	@Override
	public FrameworkSession login(String userName, String password, String type, String host, String ip,
								  Map<String, String> params, String captchaCode) throws ServiceException {
		// Captcha checking is off unless the property reads true; Boolean.valueOf ignores case,
		// and any other value, such as yes, counts as false.
		Boolean isRequired = Boolean
				.valueOf(SystemConfigProperties.getProperty("captcha.isrequired", "false"));
		if (isRequired) {
			FrameworkSession session = CurrentSessionStoreFactory.getCurrentSessionStore().getCurrentSession();
			// Fails when no code is given, no current session exists, or the code differs,
			// ignoring case, from the session's captcha attribute; a missing attribute also fails
			// because equalsIgnoreCase(null) returns false.
			if (captchaCode == null || session == null
					|| !captchaCode.equalsIgnoreCase((String) session.getAttribute("captcha"))) {

				logger.info("验证码不正确");
				throw new ServiceException(6, "验证码不正确");
			} else {
				// Removing the attribute after a match means a second check with the same code
				// finds no captcha and fails.
				session.removeAttribute("captcha");
				session.remove();
			}
		}
		// A new unauthenticated subject is built, and it is logged out first if it already carries
		// a session.
		Subject subject = new Subject.Builder().authenticated(false).buildSubject();
		if (subject.getSession(false) != null) {
			subject.logout();
		}
		FrameworkUsernamePasswordToken token = new FrameworkUsernamePasswordToken(userName, password, host, type);
		token.setIp(ip);
		// Null params are skipped, so the token's params are left as they were.
		if (params != null) {
			token.setParams(params);
		}
		// Failures map to codes: 1 for a wrong name or password, 2 locked, 3 logged in elsewhere,
		// 4 too many attempts, 5 expired password, 100 for anything else; the specific catches
		// must stay ahead of AuthenticationException and Exception.
		try {
			subject.login(token);
		} catch (IncorrectCredentialsException | UnknownAccountException e) {
			logger.info("用户名或密码错误");
			throw new ServiceException(1, "用户名或密码错误", e);
		} catch (LockedAccountException e) {
			logger.info("账户锁定", e);
			throw new ServiceException(2, "账户锁定", e);
		} catch (ConcurrentAccessException e) {
			logger.info("用户已在别处登陆", e);
			throw new ServiceException(3, "用户已在别处登陆", e);
		} catch (ExcessiveAttemptsException e) {
			logger.info("输入错误次数超过系统允许最大次数", e);
			throw new ServiceException(4, "输入错误次数超过系统允许最大次数", e);
		} catch (ExpiredCredentialsException e) {
			logger.info("密码已过期", e);
			throw new ServiceException(5, "密码已过期", e);
		} catch (RuntimeAuthenticationException e) {
			// Rethrown unchanged, so the caller sees it instead of a ServiceException.
			throw e;
		} catch (ServiceAuthenticationException e) {
			logger.error("登陆发生业务异常 :", e);
			// The error code and message carried by the exception pass through as they are.
			throw new ServiceException(e.getErrorCode(), e.getErrorMsg(), e);
		} catch (AuthenticationException e) {
			logger.info("用户名或密码错误");
			throw new ServiceException(1, "用户名或密码错误", e);
		} catch (Exception e) {
			logger.error("登陆发生未知异常 :", e);
			throw new ServiceException(100, "其他错误", e);
		}
		// Runs only after a successful login, so the principal is set for the cache lookup.
		setPermissionCache(subject);
		// JsonSerializer rebuilds a remote (redis, ignite, jwt) session's principal from this attribute.
		subject.getSession().setAttribute("userId", subject.getPrincipal().toString());
		// The principal's string form becomes the session's user id, the same value as the userId
		// attribute.
		FrameworkSession session = new FrameworkSessionImpl(subject.getSession(), subject,
				subject.getPrincipal().toString());
		// Stored as current before the callbacks run, so a callback reading the current session
		// sees this one.
		CurrentSessionStoreFactory.getCurrentSessionStore().setCurrentSession(session);
		String callBackNames = SystemConfigProperties.getProperty("logon.callback.names");
		// Without the property the session is returned and no callbacks run.
		if (callBackNames == null) {
			logger.debug("there is no property logon.callback.names in frameworkConfig.properties");
			return session;
		}
		// Example: the value a, ,b calls bean a and then bean b, since names are trimmed and blank
		// entries skipped; a missing bean, a bean that is not a LogonCallback or a callback
		// failure propagates out after the Shiro login has already succeeded.
		String[] callBackArray = callBackNames.split(",");
		for (String s : callBackArray) {
			if (s != null && !"".equals(s.trim())) {
				LogonCallback loginCallBack = (LogonCallback) this.context.getBean(s.trim());
				loginCallBack.callback(session, subject);
			}
		}
		return session;
	}
	
	/**
	 * 将权限放入session中
	 * 
	 * @param subject
	 *            shiro Subject
	 */
	private void setPermissionCache(Subject subject) {
		// Copies the string permissions from the realm's cached authorization for this subject
		// into the session_permission attribute, then evicts that cache entry.
		Session session = subject.getSession();
		// 清除原有数据，确保数据正常
		session.removeAttribute("session_permission");
		// Stays empty when the cache holds no entry, so the attribute is then an empty set rather
		// than missing.
		Set<String> permissions = new HashSet<String>();
		// The configured realm must be an AuthorizingRealm, or this cast fails.
		AuthorizingRealm frameworkRealm = (AuthorizingRealm) realmFactory.getRealm();

		// 触发realm加载授权信息
		subject.hasRole("");

		// Only this subject's entry of the shared cache is read, and then removed.
		Cache<Object, AuthorizationInfo> cache = frameworkRealm.getAuthorizationCache();
		// Keyed by the subject's principal collection, the same key that is removed below.
		AuthorizationInfo authorization = cache.get(subject.getPrincipals());
		if (authorization != null) {
			permissions.addAll(authorization.getStringPermissions());
		}
		session.setAttribute("session_permission", permissions);

		// 清除realm缓存
		cache.remove(subject.getPrincipals());
	}
}
