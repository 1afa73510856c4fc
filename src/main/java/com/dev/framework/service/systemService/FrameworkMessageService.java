package com.dev.framework.service.systemService;

import com.dev.framework.core.annotation.DisabledLog;

/**
 * 消息服务
 *
 *
 */
public interface FrameworkMessageService {
	/**
	 * 发送消息
	 * 
	 * @param topic
	 *            主题名称
	 * @param message
	 *            消息的内容
	 */
	@DisabledLog
	public void send(String topic, String message);

	/**
	 * 获取一个消息订阅处理器，所有当前进程内获得的订阅处理器都是共享的
	 * 
	 * @param topic
	 * @return
	 */
	public FrameworkMessageConsumer getThreadShareMessageConsumer(String topic);

	/**
	 * 获取一个消息订阅处理器，消息消费中继记录点位于中间件服务器上。如果需要获取从头开始消费的队列，请使用getFromBeginningMessageConsumer
	 * ，此方法不推荐使用
	 * 
	 * @param topic
	 * @return
	 */
	public FrameworkMessageConsumer getMessageConsumer(String topic);

	/**
	 * 获取一个消息订阅处理器，消息消费中继记录点位于中间件服务器上。如果需要获取从头开始消费的队列，请使用getFromBeginningMessageConsumer
	 * ，此方法不推荐使用
	 * 
	 * @param topic
	 * @param consumerName
	 * @return
	 */
	public FrameworkMessageConsumer getMessageConsumer(String topic, String consumerName);

	/**
	 * 获取一个消息订阅处理器，消息消费中继记录点位于当前框架，永远从头开始消费队列，此方法推荐使用
	 * 
	 * @param topic
	 * @return
	 */
	public FrameworkMessageConsumer getFromBeginningMessageConsumer(String topic);

}
