/*
 * Ignite-backed messaging: send publishes an ordered message to a topic with a timeout read from
 * configuration, and the consumer methods either build Ignite topic listeners or share them.
 */
package com.dev.framework.service.systemService.ignite;

import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.ignite.IgniteContext;
import com.dev.framework.service.systemService.FrameworkMessageConsumer;
import com.dev.framework.service.systemService.FrameworkMessageService;

import org.apache.ignite.IgniteMessaging;

public class FrameworkMessageServiceImpl implements FrameworkMessageService {
    
    private long timeout = 1000;
    
    public FrameworkMessageServiceImpl(){
        // Read once per service instance from message.ignite.timeout, defaulting to 1000; a
        // non-numeric value throws NumberFormatException here.
        timeout = Long.parseLong(SystemConfigProperties.getProperty("message.ignite.timeout", "1000"));
    }
    
    public void send(String topic, String value) {
        IgniteMessaging igniteMessaging = IgniteContext.getIgnite().message();
        igniteMessaging.sendOrdered(topic, value, timeout);
    }
    
    @Override
    public FrameworkMessageConsumer getThreadShareMessageConsumer(String topic) {
        return FrameworkMessageConsumerImpl.getThreadShareMessageConsumer(topic);
    }
    
    @Override
    public FrameworkMessageConsumer getMessageConsumer(String topic) {
        return new FrameworkMessageConsumerImpl(topic);
    }
    
    @Override
    public FrameworkMessageConsumer getMessageConsumer(String topic, String groupid) {
        // The group id is ignored; every call returns a new consumer for the topic alone.
        return this.getMessageConsumer(topic);
    }
    
    @Override
    public FrameworkMessageConsumer getFromBeginningMessageConsumer(String topic) {
        // Always throws, so callers on the Ignite backend must be ready for
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("ignite不支持从头开始接收记录");
    }
    
}
