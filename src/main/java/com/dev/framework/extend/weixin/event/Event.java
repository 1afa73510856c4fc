package com.dev.framework.extend.weixin.event;

/**
 * 微信事件
 */
public interface Event {
    /**
     * 接收事件
     */
    public void receiveEvent();
}
