/*
 * Callback contract that receives an app key along with its WxJava config storage, service,
 * message router and WxMpConfig.
 */
package com.dev.framework.extend.weixin.access;

import com.dev.framework.extend.weixin.config.WxMpConfig;

import me.chanjar.weixin.mp.api.WxMpConfigStorage;
import me.chanjar.weixin.mp.api.WxMpMessageRouter;
import me.chanjar.weixin.mp.api.WxMpService;

public interface WxMpAccessCallback {
	void callback(String appKey, WxMpConfigStorage config, WxMpService wxMpService, WxMpMessageRouter router, WxMpConfig wxMpConfig);
}
