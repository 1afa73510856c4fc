package com.dev.framework.service.systemService;

/**
 * Handed to FrameworkMessageConsumer.startup, which delivers each received message here.
 */
public interface FrameworkMessageCallback {
	/**
	 * 接收消息的回调方法
	 * 
	 * @param topic
	 *            主题名称
	 * @param message
	 *            消息内容
	 */
	public void call(String topic, String message);
}
