/*
 * Checks login credentials. It loads the user by loginId, hashes the given password with the
 * user's salt through CommonUtils.getEncrypt, and compares the hash with the stored password.
 * Failed attempts are counted in the user's pwdErrorTime field. When the count reaches the
 * configured limit, ExcessiveAttemptsException is thrown before the password is checked. A wrong
 * password or a forbidden account writes a LOGERROR entry through LogonLogService and returns
 * false. The four-argument method always enforces the limit, while the three-argument one does so
 * only when sso.control.pwderrortime is true.
 */
package com.dev.framework.sso.service;

import com.dev.framework.core.configure.ConfigureProperties;
import com.dev.framework.sso.dao.UserRepository;
import com.dev.framework.sso.entity.LogonLog;
import com.dev.framework.sso.entity.User;
import com.dev.framework.sso.enums.LogonTypeEnum;
import com.dev.framework.sso.enums.UserStateEnum;
import com.dev.framework.sso.util.CommonUtils;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.authc.ExcessiveAttemptsException;
import org.springframework.context.annotation.Lazy;

@Named("loginService")
public class LoginServiceImpl implements LoginService {

	@Inject
	private UserRepository userRepository;

	@Inject
	ConfigureProperties config;
	
	@Inject @Lazy
	private LogonLogService logonLogService;

	private static final Log logger = LogFactory.getLog(LoginServiceImpl.class);

	/**
	 * Enforces the failed-attempt limit on every call; the type argument is not read.
	 */
	@Override
	public boolean isAuthenticatedUser(String loginId, String pwd,
			String type, String logonIp) {
		User user = userRepository.findByLoginId(loginId);
		// An unknown loginId is refused. The stored password is compared against the hash of the
		// given password with the user's salt.
		if (user == null) {
			return false;
		}
		String password = CommonUtils.getInstance().getEncrypt(
				new String[] { pwd, user.getSalt() });

		// The limit comes from the pwdErrorTime property and defaults to 5 when it is missing or
		// empty; a non-numeric value makes Integer.parseInt throw NumberFormatException.
		String pwdErrorTime = config.getProperty("pwdErrorTime");
		if (pwdErrorTime == null || pwdErrorTime.compareTo("") == 0) {
			pwdErrorTime = "5";
		}

		String times = user.getPwdErrorTime();
		if (times == null || times.compareTo("") == 0) {
			times = "0";
		}

		// The lock check runs before the password comparison. With a limit of 5 and a stored count
		// of "5", 5 <= 5 holds, so the exception is thrown even for the right password.
		if ((!StringUtils.isEmpty(pwdErrorTime))&&Integer.parseInt(pwdErrorTime) <= Integer.parseInt(times)) {
			logger.error("输入错误次数超过系统允许最大次数");
			throw new ExcessiveAttemptsException("输入错误次数超过系统允许最大次数");
		}

		if (!password.equals(user.getPassword())) {
			logger.error("用户登录密码校验失败");
			writeLogonLog(loginId, logonIp);
			// The count is stored as a string, so "2" becomes "3". A successful login leaves the
			// count unchanged here; QueryPermissionServiceImpl.changePwd sets it back to "0".
			userRepository.updatePwdErrorTime(loginId, Integer.toString(Integer.valueOf(times)+1));
			return false;
		}

		// The state check comes after the password check. A forbidden account with a wrong
		// password therefore still raises its count, while a forbidden account with the right
		// password is logged but not counted.
		if (user.getUserState().equals(UserStateEnum.USER_STATE_FORBID.getValue())) {
			logger.error("用户状态校验失败,该用户已被注销");
			writeLogonLog(loginId, logonIp);
			return false;
		}
		return true;
	}

	@Override
	public boolean isAuthenticatedUser(String loginId, String pwd,String logonIp) {
		User user = userRepository.findByLoginId(loginId);
		if (user == null) {
			return false;
		}
		String password = CommonUtils.getInstance().getEncrypt(new String[] { pwd, user.getSalt() });

		String times = "";
		// When sso.control.pwderrortime is absent, blank or not "true", both the limit check and
		// the count update are skipped, and times stays an empty string.
		String isControl = config.getProperty("sso.control.pwderrortime");
		if(StringUtils.isNotBlank(isControl) && Boolean.parseBoolean(isControl)){
			String pwdErrorTime = config.getProperty("pwdErrorTime");
			if (pwdErrorTime == null || pwdErrorTime.compareTo("") == 0) {
				pwdErrorTime = "5";
			}

			times = user.getPwdErrorTime();
			if (times == null || times.compareTo("") == 0) {
				times = "0";
			}

			if (Integer.parseInt(pwdErrorTime) <= Integer.parseInt(times)) {
				logger.error("输入错误次数超过系统允许最大次数");
				throw new ExcessiveAttemptsException("输入错误次数超过系统允许最大次数");
			}
		}

		if (!password.equals(user.getPassword())) {
			logger.error("用户登录密码校验失败");
			writeLogonLog(loginId, logonIp);
			// This repeats the guard above, so Integer.valueOf never receives the empty times
			// value left when the control is off.
			if(StringUtils.isNotBlank(isControl) && Boolean.parseBoolean(isControl)){
				userRepository.updatePwdErrorTime(loginId, Integer.toString(Integer.valueOf(times)+1));
			}
			return false;
		}

		if (user.getUserState().equals(UserStateEnum.USER_STATE_FORBID.getValue())) {
			logger.error("用户状态校验失败,该用户已被注销");
			writeLogonLog(loginId, logonIp);
			return false;
		}
		return true;
	}

	/**
	 * Records a failed logon as a LOGERROR entry stamped with the current time in
	 * CommonUtils.date_format; it is used both for wrong passwords and for forbidden accounts.
	 */
	private void writeLogonLog(String logonId, String logonIp) {
		LogonLog logonLog = new LogonLog();
		logonLog.setLoginId(logonId);
		logonLog.setLogType(LogonTypeEnum.LOGERROR.getValue());
		logonLog.setRemark(LogonTypeEnum.LOGERROR.getText());
		logonLog.setLogTime(CommonUtils.getCurrTime(CommonUtils.date_format));
		logonLog.setLogIP(logonIp);
		logonLogService.save(logonLog);
	}

}
