/*
 * Runs Kafka consumers on daemon threads and dispatches each record to the callback stored for its
 * topic. getMessageConsumer builds a standalone single-topic consumer, while
 * getLimitMessageConsumer shares a capped pool whose members take on extra topics and restart if
 * they are running. limitMcList is both that pool and the lock for changes to topic lists and
 * callbacks. A subscriber count decides when a consumer shuts down, and shutting down drops a
 * pooled consumer from the pool.
 */
package com.dev.framework.service.systemService.kafka;

import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.service.systemService.FrameworkMessageCallback;
import com.dev.framework.service.systemService.FrameworkMessageConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.common.utils.Utils;

public class FrameworkMessageConsumerImpl implements FrameworkMessageConsumer {
    
    /**
     * Only the static factories create instances, so a topic and a name are set before any
     * startup.
     */
    private FrameworkMessageConsumerImpl(){}
    
    /**
     * 订阅的主题列表
     */
    private List<String> topicList = new ArrayList<String>();
    
    // Each topic's callback: a start gives the callback every topic, and a startup on a running
    // consumer gives it the topics that joined since, so that a pooled consumer hands each caller's
    // topic to that caller.
    private Map<String, FrameworkMessageCallback> topicCallbacks = new ConcurrentHashMap<String, FrameworkMessageCallback>();
    
    // 线程是否启动
    private volatile boolean isStartup = false;
    
    /**
     * Starts at 1 for the caller that obtained the consumer; decreaseNum shuts the consumer down
     * at zero.
     */
    private AtomicLong num = new AtomicLong(1);
    
    private ConsumerRunner kcr = null;
    
    private String consumerName;
    
    /**
     * True only for pooled consumers; it tells shutdown to remove this consumer from limitMcList.
     */
    private volatile boolean isLimit = false;
    
    /**
     * Each instance gets a random group unless a factory sets one, so consumers built without a
     * group id do not share a group.
     */
    private String groupid = UUID.randomUUID().toString();
    
    private boolean fromBeginning = false;
    
    private static List<FrameworkMessageConsumerImpl> limitMcList = Collections
            .synchronizedList(new ArrayList<FrameworkMessageConsumerImpl>());
    
    public static FrameworkMessageConsumer getLimitMessageConsumer(String topic) {
        FrameworkMessageConsumerImpl result = null;
        // Pooled consumers and their topic lists change only under this lock.
        synchronized (limitMcList) {
            for (FrameworkMessageConsumerImpl mc : limitMcList) {
                if (mc.getTopicList().contains(topic)) {
                    result = mc;
                    break;
                }
            }
        }
        // The lookup is repeated here so that finding, choosing and changing a consumer all happen
        // under one hold of the lock.
        synchronized (limitMcList) {
            for (FrameworkMessageConsumerImpl mc : limitMcList) {
                if (mc.getTopicList().contains(topic)) {
                    result = mc;
                    break;
                }
            }
            if (null == result) {
                Integer num = Integer.parseInt(SystemConfigProperties.getProperty("kafka.messageconsumer.num", "10"));
                // Reuse begins once the pool holds at least the configured count; the size check
                // keeps get(0) off an empty list when that count is 0 or less.
                if (limitMcList != null && limitMcList.size() > 0 && limitMcList.size() >= num) {
                    result = limitMcList.get(0);
                    for (FrameworkMessageConsumerImpl mc : limitMcList) {
                        // Picks the consumer with the fewest topics, taking the earliest on a tie:
                        // with counts 2, 1, 1 the second consumer takes the new topic.
                        if (mc.getTopicList().size() < result.getTopicList().size()) {
                            result = mc;
                        }
                    }
                    result.getTopicList().add(topic);
                    // shutdown removes the consumer from limitMcList, so it is added back before
                    // being restarted with the new topic list; its topics keep their callbacks,
                    // the new one gets its caller's at startup, and one not started yet waits
                    // for that startup.
                    boolean started = !result.isShutdown();
                    result.shutdown();
                    limitMcList.add(result);
                    if (started) {
                        // A null callback leaves the stored callbacks as they are and only starts
                        // a new runner over the longer topic list.
                        result.startup(null);
                    }
                } else {
                    result = new FrameworkMessageConsumerImpl();
                    result.isLimit = true;
                    result.getTopicList().add(topic);
                    limitMcList.add(result);
                    int idx = limitMcList.indexOf(result);
                    // The name uses the consumer's position at creation; for example, the third
                    // pooled consumer is named Thread-accept-kafka-2.
                    result.consumerName = "Thread-accept-kafka-" + idx;
                }
            }
            return result;
        }
    }
    
    public static FrameworkMessageConsumer getMessageConsumer(String topic) {
        return getMessageConsumer(null, topic, false);
    }
    
    public static FrameworkMessageConsumer getMessageConsumer(String groupid, String topic) {
        return getMessageConsumer(groupid, topic, false);
    }
    
    public static FrameworkMessageConsumer getMessageConsumer(String groupid, String topic, boolean fromBeginning) {
        FrameworkMessageConsumerImpl result = new FrameworkMessageConsumerImpl();
        if (groupid != null && !"".equals(groupid)) {
            result.groupid = groupid;
        }
        
        result.getTopicList().add(topic);
        result.fromBeginning = fromBeginning;
        // For example, topic orders gives Thread-accept-kafka-[orders] followed by the hash code.
        result.consumerName = "Thread-accept-kafka-" + Arrays.toString(result.getTopicList().toArray()) + result.hashCode();
        return result;
    }
    
    /**
     * 启动消息监听，接收到消息之后调用callback回调函数
     * 
     * @param callback
     *            回调函数
     */
    public void startup(final FrameworkMessageCallback callback) {
        if (callback != null) {
            synchronized (limitMcList) {
                for (String topic : topicList) {
                    if (isStartup) {
                        // putIfAbsent keeps an earlier caller's callback on a shared topic from
                        // being replaced.
                        topicCallbacks.putIfAbsent(topic, callback);
                    } else {
                        topicCallbacks.put(topic, callback);
                    }
                }
            }
        }
        if (isStartup) {
            return;
        }
        
        // Set before the thread starts, so a second startup returns early instead of launching
        // another runner.
        isStartup = true;
        kcr = new ConsumerRunner((topic, message) -> {
            FrameworkMessageCallback topicCallback = topicCallbacks.get(topic);
            // Records for a topic with no registered callback are dropped.
            if (topicCallback != null) {
                topicCallback.call(topic, message);
            }
        }, topicList, groupid, fromBeginning);
        Thread t = new Thread(kcr, consumerName);
        // Class lookups made through the thread's context loader then use the loader that loaded
        // Kafka's classes.
        t.setContextClassLoader(Utils.getKafkaClassLoader());
        t.setDaemon(true);
        // 启动线程执行
        t.start();
        
    }
    
    /**
     * 停止线程函数
     */
    public void shutdown() {
        // Cleared first so that a later startup can launch a new runner.
        isStartup = false;
        if (kcr != null) {
            kcr.shutdown();
        }
        if (isLimit) {
            synchronized (limitMcList) {
                // Removal leaves topicList and topicCallbacks intact, and the restart in
                // getLimitMessageConsumer relies on that.
                limitMcList.remove(this);
            }
        }
    }
    
    public void increaseNum() {
        num.incrementAndGet();
    }
    
    public void decreaseNum() {
        if (num.decrementAndGet() <= 0) {
            this.shutdown();
        }
    }
    
    public long getSubscribeNum() {
        return num.get();
    }
    
    @Override
    public boolean isShutdown() {
        return !isStartup;
    }
    
    @Override
    public List<String> getTopicList() {
        return topicList;
    }
    
    @Override
    public String getConsumerName() {
        return consumerName;
    }
    
}
