/*
 * Kafka-backed messaging: send borrows a producer from a shared commons-pool pool, sends one
 * record and returns the producer. The consumer methods delegate to the Kafka
 * FrameworkMessageConsumerImpl factories, with the thread-shared consumer coming from its capped
 * pool.
 */
package com.dev.framework.service.systemService.kafka;

import com.dev.framework.core.kafka.KafkaConnectionPool;
import com.dev.framework.service.systemService.FrameworkMessageConsumer;
import com.dev.framework.service.systemService.FrameworkMessageService;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;

public class FrameworkMessageServiceImpl implements FrameworkMessageService {
    
    /**
     * 发送消息
     * 
     * @param topic
     *            消息主题
     * @param value
     *            消息值
     */
    public void send(String topic, String value) {
        GenericObjectPool<Producer<String, String>> pool = KafkaConnectionPool.getConnectionPool();
        Producer<String, String> producer = null;
        try {
            // If borrowing fails, producer stays null and the finally block returns nothing to the
            // pool.
            producer = pool.borrowObject();
            ProducerRecord<String, String> record = new ProducerRecord<String, String>(topic, value);
            // send hands the record to the producer and returns a Future that is not awaited here,
            // so only errors raised before the hand-off reach the catch.
            producer.send(record);
        } catch (Exception ex) {
            throw new RuntimeException("消息发送异常:" + ex.getMessage(), ex);
        } finally {
            if (producer != null) {
                // The producer is returned in finally so that a failed send does not leave it
                // borrowed.
                pool.returnObject(producer);
            }
        }
        
    }
    
    @Override
    public FrameworkMessageConsumer getThreadShareMessageConsumer(String topic) {
        return FrameworkMessageConsumerImpl.getLimitMessageConsumer(topic);
    }
    
    /**
     * 构建新的消息消费者
     * 
     * @return
     */
    public FrameworkMessageConsumer getMessageConsumer(String topic) {
        return FrameworkMessageConsumerImpl.getMessageConsumer(topic);
    }
    
    /**
     * 构建新的消息消费者
     * 
     * @return
     */
    public FrameworkMessageConsumer getMessageConsumer(String topic, String groupid) {
        // The arguments are swapped to match the factory's order, which takes the group id first.
        return FrameworkMessageConsumerImpl.getMessageConsumer(groupid, topic);
    }
    
    /**
     * 获取消息消费者，消费者从头开始消费记录，不走最新的位置
     * 
     * @param topic
     *            监听的主题
     * @return 消费者
     */
    public FrameworkMessageConsumer getFromBeginningMessageConsumer(String topic) {
        return FrameworkMessageConsumerImpl.getMessageConsumer(null, topic, true);
    }
    
}
