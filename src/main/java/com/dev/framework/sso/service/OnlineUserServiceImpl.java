/*
 * Tracks online users in OnlineUserRepository and forces users offline. quit calls doLogout for
 * each loginId, which reads that user's stored session ids, finds each live session through
 * FrameworkSession and deletes it with the Shiro SessionDAO; quit then removes the user's online
 * rows. save keeps one row for each login and IP pair by updating a matching row instead of adding
 * a new one.
 */
package com.dev.framework.sso.service;

import com.dev.framework.core.authenticate.LogoutService;
import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.sso.dao.OnlineUserRepository;
import com.dev.framework.sso.entity.OnlineUser;
import com.dev.framework.sso.util.CommonUtils;

import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.eis.SessionDAO;

@Named("onlineUserService")
public class OnlineUserServiceImpl implements OnlineUserService {

	@Inject
	OnlineUserRepository onlineUserRepository;

	@Inject
	LogoutService logoutService;

	FrameworkSession session;

	@Inject
	SessionDAO sessionDao;

	private static final Log logger = LogFactory.getLog(OnlineUserServiceImpl.class);

	/**
	 * When a row already exists for the same loginId and IP, only its logTime and sessionId are
	 * refreshed. The incoming object is saved only when no match is found.
	 */
	@Override
	public OnlineUser save(OnlineUser user) {
		OnlineUser object = onlineUserRepository.findByLoginIdAndLogIP(user.getLoginId(), user.getLogIP());
		if(null!=object){
			object.setLogTime(CommonUtils.getCurrTime(CommonUtils.date_format));
			object.setSessionId(user.getSessionId());
			return onlineUserRepository.save(object);
		}
		return onlineUserRepository.save(user);
	}

	@Override
	public int delete(String loginId) {
		return onlineUserRepository.deleteByLoginId(loginId);
	}

	@Override
	public List<OnlineUser> queryByLoginId(String loginId) {
		return onlineUserRepository.queryAll(CommonUtils.formatStrToNull(loginId));
	}

	/**
	 * Returns the number of rows deleted across all ids, and a null or empty list returns 0. Any
	 * exception discards the running count and is rethrown as ServiceException with code 1.
	 */
	@Override
	public int quit(List<String> list) throws ServiceException {
		int count = 0;
		try {
			if (list != null && list.size() > 0) {
				Iterator<String> iter = list.iterator();
				while (iter.hasNext()) {
					// doLogout must run before delete, because it reads the session ids from the
					// very rows that delete removes.
					String loginId = iter.next();
					// logout
					doLogout(loginId);
					// delete from database
					count += delete(loginId);
				}
			}
		} catch (Exception e) {
			count = 0;
			logger.error("用户与强制下线失败", e);
			throw new ServiceException(1, "强制下线失败");
		}
		return count;
	}

	/**
	 * Rows with a blank sessionId are skipped. A session that can no longer be found is only
	 * logged, so an expired session does not stop the loop.
	 */
	private void doLogout(String loginId) throws ServiceException {
		List<OnlineUser> list = queryByLoginId(loginId);

		// 所有该用户的session
		if (list != null && list.size() > 0) {
			Iterator<OnlineUser> iter = list.iterator();
			while (iter.hasNext()) {
				OnlineUser user = iter.next();
				String sessionId = user.getSessionId();
				if (StringUtils.isNotBlank(sessionId)) {
					Session session = getSession(sessionId);
					if(null != session){
						// 只删除活动的session
						sessionDao.delete(session);
						logger.info("用户 " + loginId + " 退出成功");
					}else{
						logger.info("用户 " + loginId + " 退出失败,用户登录session已失效.");
					}
				} 
			}
		}
	}

	@Override
	public List<OnlineUser> queryAll(String loginId, String startTime,
			String endTime) {
		return onlineUserRepository.queryAll(CommonUtils.formatStrToNull(loginId), startTime, endTime);
	}

	/**
	 * Unwraps the native cache of the matching FrameworkSession as a Shiro Session, which is the
	 * type SessionDAO.delete needs, and returns null when no FrameworkSession matches the id.
	 */
	private Session getSession(String sessionId) throws ServiceException {
		FrameworkSession session = FrameworkSession.getSessionFromSessionId(sessionId);
		if(null!=session){
			return (Session)FrameworkSession.getSessionFromSessionId(sessionId).getNativeCache();
		}else{
			return null;
		}
	}

}
