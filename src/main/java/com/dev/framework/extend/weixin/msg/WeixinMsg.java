/*
 * Contract with separate operations for receiving and sending WeChat messages.
 */
package com.dev.framework.extend.weixin.msg;

public interface WeixinMsg {
	public void receiveMsg();
	public void sendMsg();
}
