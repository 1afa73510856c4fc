/*
 * Listens on an Ignite messaging topic on the local node and passes each received message, with
 * its topic, to a callback. A static map keyed by topic holds one shared consumer per topic, which
 * is built lazily under a lock. Callers count themselves in with increaseNum and out with
 * decreaseNum, and the count reaching zero stops the listener. startup registers the listener once
 * and shutdown removes that same predicate, so both calls must be made on one instance.
 */
package com.dev.framework.service.systemService.ignite;

import com.dev.framework.core.ignite.IgniteContext;
import com.dev.framework.service.systemService.FrameworkMessageCallback;
import com.dev.framework.service.systemService.FrameworkMessageConsumer;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.ignite.IgniteMessaging;
import org.apache.ignite.lang.IgniteBiPredicate;

public class FrameworkMessageConsumerImpl implements FrameworkMessageConsumer {
    
    private String topic;
    
    private IgniteMessaging igniteMessaging;
    
    private IgniteBiPredicate<UUID, String> igniteBiPredicate;
    
    public FrameworkMessageConsumerImpl(String topic){
        this.topic = topic;
        this.igniteMessaging = IgniteContext.getIgnite().message();
    }
    
    /**
     * Keeps startup from registering a second listener; until shutdown, only the callback from the
     * first startup is used.
     */
    private volatile boolean isStartup = false;
    
    /**
     * Starts at 1, which counts the caller that obtained the consumer.
     */
    private AtomicLong num = new AtomicLong(1);
    
    private static Map<String, FrameworkMessageConsumer> threadShareConsumerMap = new ConcurrentHashMap<String, FrameworkMessageConsumer>();
    
    private static Object lock = new Object();
    
    public static FrameworkMessageConsumer getThreadShareMessageConsumer(String topic) {
        FrameworkMessageConsumer consumer = threadShareConsumerMap.get(topic);
        if (consumer == null) {
            synchronized (lock) {
                // The second lookup inside the lock keeps two threads from each building a
                // consumer for the same topic.
                consumer = threadShareConsumerMap.get(topic);
                if (consumer == null) {
                    consumer = new FrameworkMessageConsumerImpl(topic);
                    threadShareConsumerMap.put(topic, consumer);
                }
            }
        }
        return consumer;
    }
    
    /**
     * 启动消息监听，接收到消息之后调用callback回调函数
     * 
     * @param callback
     *            回调函数
     */
    public void startup(final FrameworkMessageCallback callback) {
        if (isStartup) {
            return;
        }
        igniteBiPredicate = (IgniteBiPredicate<UUID, String> & Serializable) (uuid, msg) -> {
            callback.call(topic, msg);
            // Returning true keeps the Ignite listener subscribed; returning false would
            // unsubscribe it after this message.
            return true;
        };
        this.igniteMessaging.localListen(topic, this.igniteBiPredicate);
        this.isStartup = true;
    }
    
    /**
     * 停止消息监听
     */
    public void shutdown() {
        if (isStartup) {
            // Removing the listener needs the same predicate instance that startup registered.
            this.igniteMessaging.stopLocalListen(topic, this.igniteBiPredicate);
            this.isStartup = false;
        }
    }
    
    /**
     * 是否关闭了消息监听
     * 
     * @return true：关闭
     */
    public boolean isShutdown() {
        return !isStartup;
    }
    
    @Override
    public void increaseNum() {
        this.num.incrementAndGet();
    }
    
    @Override
    public void decreaseNum() {
        // For example, the creator plus one increaseNum gives 2; two decreaseNum calls then bring
        // it to 0 and stop listening.
        if (this.num.decrementAndGet() <= 0) {
            this.shutdown();
        }
    }
    
    @Override
    public long getSubscribeNum() {
        return this.num.get();
    }
    
    @Override
    public List<String> getTopicList() {
        return Arrays.asList(this.topic);
    }
    
    @Override
    public String getConsumerName() {
        return "Ignite_" + topic + "Listen";
    }
    
}
