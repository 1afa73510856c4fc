package com.dev.framework.extend.weixin.router;

import me.chanjar.weixin.mp.api.WxMpMessageRouter;

/**
 * 路由
 *
 */
public  interface WxMpRouterBridge {
	
	/**
	 * 处理路由规则, 路由规则-是对消息的处理规则
	 */
	void setRouterRule(WxMpMessageRouter router);
}
