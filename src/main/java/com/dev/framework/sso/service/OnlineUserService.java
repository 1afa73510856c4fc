/*
 * Keeps online user records. It can save one record, delete or query by login id, list records by
 * login id and time range, and force a list of accounts offline.
 */
package com.dev.framework.sso.service;

import com.dev.framework.core.annotation.Gateway;
import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.sso.entity.OnlineUser;

import java.util.List;

/**
 * 在线用户
 */
@Gateway
public interface OnlineUserService {

	public OnlineUser save(OnlineUser user);

	public int delete(String loginId);

	public List<OnlineUser> queryByLoginId(String loginId);

	/**
	 * 强制下线: 结束各账号的session并删除在线记录, 返回删除的记录数
	 */
	public int quit(List<String> list) throws ServiceException;

	/**
	 * Takes a login id and time strings as filters, unlike LogonLogService.queryAll, which takes
	 * none.
	 */
	public List<OnlineUser> queryAll(String loginId, String startTime, String endTime);
}
