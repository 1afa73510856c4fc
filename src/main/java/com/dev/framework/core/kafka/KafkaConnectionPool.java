/*
 * Keeps one process-wide pool of Kafka String producers. init builds it from the
 * kafka.producer.poolsize setting, and destroy closes it. Callers borrow producers through
 * getConnectionPool, and when every slot is in use a borrow blocks instead of failing. The inner
 * factory takes each new producer from ApplicationUtils.getService and closes it when the pool
 * discards it. getConnectionPool returns null before init and after destroy.
 */
package com.dev.framework.core.kafka;

import com.dev.framework.core.configure.FrameworkInit;
import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.util.ApplicationUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.kafka.clients.producer.Producer;

public class KafkaConnectionPool implements FrameworkInit{
	 private static Log logger = LogFactory.getLog(KafkaConnectionPool.class);
	 private static GenericObjectPool<Producer<String, String>> pool = null;
	@Override
	public void init() {
		// Repeated init calls keep the existing pool, so the first configuration stays in force
		// until destroy resets the field.
		if (pool != null){
			return;
		}
		// Defaults to 10 producers. A non-numeric value makes parseInt throw
		// NumberFormatException, and the pool stays null.
		int poolsize =Integer.parseInt(SystemConfigProperties.getProperty("kafka.producer.poolsize", "10"));
		GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
		poolConfig.setMaxTotal(poolsize);
		poolConfig.setBlockWhenExhausted(true);
		// With no idle limit, returned producers stay open in the pool; only maxTotal caps how
		// many exist.
		poolConfig.setMaxIdle(Integer.MAX_VALUE);
		pool = new GenericObjectPool<Producer<String, String>>(new ConnectionFactory(),poolConfig);
	}
	@Override
	public void destroy() {
		if(pool != null){
			pool.close(); 
			// Clearing the field lets a later init build a fresh pool instead of returning early.
			pool = null;
		
		}	
	}
	class ConnectionFactory extends BasePooledObjectFactory<Producer<String, String>>
	{

		//获取连接的对象  
        public Producer<String, String> create() throws Exception{
        	 return ApplicationUtils.getService(Producer.class);
        }  
  
   	/* 用PooledObject类封装 */
        public PooledObject<Producer<String, String>> wrap(Producer<String, String> producer){
   		return new DefaultPooledObject<Producer<String, String>>(producer);
        }
  /* 销毁对象 */
         public void destroyObject(PooledObject<Producer<String, String>> obj){
        	 // Close errors are logged and swallowed, so discarding one broken producer does not
        	 // propagate an exception into the pool.
        	 try {
        		 Producer<String, String> producer = obj.getObject();
        		 if(producer != null){
        			 producer.close();
        		 }
        	 } catch (Exception e) {
        		 logger.error("", e);
        	 }
        } 
	}

	public static GenericObjectPool<Producer<String, String>> getConnectionPool() {
		return pool;
	}
}
