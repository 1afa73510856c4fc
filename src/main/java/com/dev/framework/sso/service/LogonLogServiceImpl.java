/*
 * Saves and reads logon log records through LogonLogRepository. queryAll hands a null loginId to
 * the ordered finder, queryByCondition filters by a time range and a loginId, and getFirstEntity
 * keeps only the newest LOGON record of one user.
 */
package com.dev.framework.sso.service;

import com.dev.framework.sso.dao.LogonLogRepository;
import com.dev.framework.sso.entity.LogonLog;
import com.dev.framework.sso.enums.LogonTypeEnum;
import com.dev.framework.sso.util.CommonUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

@Named("logonLogService")
public class LogonLogServiceImpl implements LogonLogService {

	@Inject
	LogonLogRepository logonLogRepository;

	@Override
	public LogonLog save(LogonLog logonLog) {
		return logonLogRepository.save(logonLog);
	}

	@Override
	public List<LogonLog> queryAll() {
		return logonLogRepository.findByLoginIdOrderByLogTimeDesc(null);
	}

	@Override
	public List<LogonLog> queryByCondition(String startTime, String endTime,String loginId) {
		return logonLogRepository.findByCondition(startTime, endTime, CommonUtils.formatStrToNull(loginId));
	}

	/**
	 * The repository returns records newest first, so element 0 is the latest successful logon; a
	 * null or empty list yields null.
	 */
	@Override
	public LogonLog getFirstEntity(String loginId) {
		List<LogonLog> list = logonLogRepository.getByLoginIdAndLogTypeOrderByLogTimeDesc(loginId,
				LogonTypeEnum.LOGON.getValue());
		LogonLog log=null;
		if(null!=list && list.size()>0){
			log=list.get(0);
		}
		return log;
	}
}
