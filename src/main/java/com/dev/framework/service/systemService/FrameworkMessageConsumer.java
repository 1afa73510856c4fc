package com.dev.framework.service.systemService;

import java.util.List;

/**
 * 消息服务-公共接口
 *
 *
 */
public interface FrameworkMessageConsumer {
	/**
	 * 启动消息订阅
	 * 
	 * @param messageCallback
	 */
	public void startup(FrameworkMessageCallback messageCallback);

	/**
	 * 关闭消息订阅
	 */
	public void shutdown();

	/**
	 * 是否在中止状态
	 * 
	 * @return
	 */
	public boolean isShutdown();

	/**
	 * 增加一个消费数目
	 */
	public void increaseNum();

	/**
	 * 减少一个消费数目
	 */
	public void decreaseNum();

	/**
	 * 获取当前订阅信息
	 * 
	 * @return
	 */
	public long getSubscribeNum();

	/**
	 * 获取订阅主题的名字列表
	 * 
	 * @return
	 */
	public List<String> getTopicList();

	/**
	 * 获取消费客户端的名字
	 * 
	 * @return
	 */
	public String getConsumerName();
}
