/*
 * Contract for handling a WeChat event and returning a String result.
 */
package com.dev.framework.extend.weixin.event;

public interface WeixinEvent {
	public String onEvent();
}
