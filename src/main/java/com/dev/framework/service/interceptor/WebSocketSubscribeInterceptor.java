/*
 * Decides whether a websocket topic subscription and its parameters are allowed.
 */
package com.dev.framework.service.interceptor;

import java.util.Map;

/**
 * websocket订阅接口，用于校验用户是否订阅合法
 */
public interface WebSocketSubscribeInterceptor {
	
	boolean isTopicLegal(String name, String paramJson, Map<String, String> paramsMap);

}
