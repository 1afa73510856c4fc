package com.dev.framework.extend.notice.service;

import com.dev.framework.core.exception.ServiceException;

import java.util.Map;

/**
 * Push to one user keyed by JPush registration ID, or to all users; failures surface as ServiceException.
 */
public interface FrameworkPushService {
	String sendPushToUser(String registrationId,String pushContent,Map<String,String> map) throws ServiceException;
	String sendPushToAllUser(String pushContent, Map<String,String> map) throws ServiceException;
}
