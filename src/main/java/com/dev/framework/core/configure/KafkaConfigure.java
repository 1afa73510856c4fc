/*
 * Creates a Kafka producer with String keys and values from kafka.* properties when the Kafka
 * switch is on, and null otherwise. The bean is prototype-scoped, so each injection point or
 * lookup gets its own KafkaProducer with its own connections and buffer.
 */
package com.dev.framework.core.configure;

import com.dev.framework.core.util.SystemSwitch;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Scope;

/**
 * Kafka配置
 */
@org.springframework.context.annotation.Configuration
public class KafkaConfigure {
	
	
	@Bean(name = "kafkaProducer")
	@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
	public Producer<String, String> getProducer() {
		KafkaProducer producer = null;
		// Numeric properties are parsed below, so a non-numeric value throws NumberFormatException
		// and bean creation fails.
		if(SystemSwitch.kafkaIsEnabled()) {
			Properties props = new Properties();			
			
			String bootstrapServers = SystemConfigProperties.getProperty("kafka.bootstrap.servers","127.0.0.1:9092");
			String acks = SystemConfigProperties.getProperty("kafka.acks", "all");
			props.put("bootstrap.servers", bootstrapServers);
			/**
			 * 有多少个分区副本收到消息，生产者才会认为消息是写入成功的,这个设置对消息是否丢失有重要影响，
			 * 这个参数有三个可选值： 0：生产者在成功写入消息之前不会等待任何来自服务器的响应。
			 * 1：只要集群的主节点收到消息，生产者就会收到一个来自服务器的成功响应。 
			 * all：只有当所有参与赋值的节点全部收到消息时，生产者才会收到一个来自服务器的成功响应。
			 */
			props.put("acks", acks);
			// Keys and values are both sent as Strings, matching the Producer<String, String>
			// return type.
			props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
			props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
			/**
			 * 发生错误时，生产者客户端可以重发消息。因为有些错误是可以通过重发消息来修复的，
			 * 比如网络连接错误和无主错误。
			 */
		    props.put("retries",Integer.valueOf(SystemConfigProperties.getProperty("kafka.retries","1")));
		    /**
			 * 同一分区的一个批次可使用的内存大小（字节）
			 */
		    props.put("batch.size", Integer.valueOf(SystemConfigProperties.getProperty("kafka.batch.size","16384")));
	
		    /**
			 * 在默认的情况下，生产者会在批次填满或者linger.ms达到上限的时候把批次发送出去，lingerms默认是设置为0的，等同于来一条消息就发送一条消息的意思。
			 */
		    props.put("linger.ms", Integer.valueOf(SystemConfigProperties.getProperty("kafka.linger.ms","1")));
	
		    /**
			 * 用来设置生产者内存缓冲区的大小
			 */
		    props.put("buffer.memory", Long.valueOf(SystemConfigProperties.getProperty("kafka.buffer.memory","33554432")));
	
		    /**
			 * 生产者发出请求之后，等待的超时时间。
			 */
		    props.put("request.timeout.ms", Integer.valueOf(SystemConfigProperties.getProperty("kafka.request.timeout.ms","30000")));
	
		    /**
			 * broker等待同步副本返回消息确认的时间，与acks的配置匹配。 如果在指定时间内没有收到同步副本的确认，那么broker就会返回一个错误。
			 */
		    props.put("timeout.ms", Integer.valueOf(SystemConfigProperties.getProperty("kafka.timeout.ms","30000")));
	
		    /**
			 * 生产者在调用send方法或者使用partitionsFor方法获取元数据时可能会阻塞。 当生产者的发送缓冲区已满或者没有可用的元数据时，这些方法就会阻塞，
			 * max.block.ms用于指定生产者在阻塞多久后就会抛出异常。(也就是kafka集群不好用的时候)
			 */
		    props.put("max.block.ms", Integer.valueOf(SystemConfigProperties.getProperty("kafka.max.block.ms","60000")));
			
			// The defaults used here are 16384-byte batches, a 1 ms linger so records may wait
			// briefly to share a batch, and a 33554432-byte (32 MiB) buffer. Request and broker
			// timeouts are 30000 ms, and blocked calls give up after 60000 ms.
			producer = new KafkaProducer<>(props);
		}
		// This is null when Kafka is off, so anything injecting kafkaProducer must handle that
		// case.
		return producer;
		
	}
	
}
