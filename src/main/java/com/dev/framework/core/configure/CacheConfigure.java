/*
 * Builds the cache and Redis beans from SystemConfigProperties. The property
 * cacheManager.globalType picks the backend for both the global Spring cache and the RedisService.
 * "redis" gives RedisCache plus a Jedis-backed service. "ignite" gives a reflectively created
 * cache with the in-memory service. Any other value, including the "mem" default, gives in-memory
 * versions. Because the class is a full @Configuration, the helpers' calls to getJedisPoolConfig
 * go through Spring's proxy and receive the singleton bean rather than a new config.
 */
package com.dev.framework.core.configure;

import com.dev.framework.core.cache.CacheNames;
import com.dev.framework.core.cache.MemCache;
import com.dev.framework.core.cache.RedisCache;
import com.dev.framework.core.cache.SessionCache;
import com.dev.framework.core.enums.ProviderEnum;
import com.dev.framework.core.redis.RedisClusterServiceImpl;
import com.dev.framework.core.redis.RedisMemoryServiceImpl;
import com.dev.framework.core.redis.RedisService;
import com.dev.framework.core.redis.RedisShardedServiceImpl;
import com.dev.framework.core.redis.RedisSingleServiceImpl;
import com.dev.framework.core.util.ReflectingUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.support.SimpleCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Scope;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedisPool;

/**
 * 缓存配置
 */
@org.springframework.context.annotation.Configuration
@EnableCaching
@CacheConfig(cacheManager = "cacheManager")
public class CacheConfigure {
	
	
	/**
	 * 本地缓存
	 */
	public static final String GLOBAL_MEM = "mem";



	/**
	 * 获取缓存管理器
	 */
	@Bean(name = "cacheManager")
	@Scope(ConfigurableBeanFactory.SCOPE_SINGLETON)
	public CacheManager getCacheManager() {
		// Spring initializes this manager after the bean is built, so the list set here becomes
		// its lookup table, and each cache is found by its own name.
		SimpleCacheManager cacheManager = new SimpleCacheManager();
		Collection<Cache> caches = new ArrayList<Cache>();
		// getGlobalCache is not a bean, so it builds a new instance here, and that is the only
		// global cache the manager holds.
		caches.add(this.getGlobalCache());
		
		SessionCache sessionCache = new SessionCache();
		caches.add(sessionCache);
		
		MemCache memCache = new MemCache(CacheNames.LOCAL);
		caches.add(memCache);
		cacheManager.setCaches(caches);
		return cacheManager;
	}

	/**
	 * 获取全局缓存
	 * @return
	 */
	public Cache getGlobalCache(){
		Cache result = null;
		// The "mem" default matches neither name checked below, so an unset property falls through
		// to the in-memory global cache.
		String globalType = SystemConfigProperties.getProperty("cacheManager.globalType", CacheConfigure.GLOBAL_MEM);
		if (ProviderEnum.redis.name().equals(globalType)) {
			result = new RedisCache();
		} else if(ProviderEnum.ignite.name().equals(globalType)){
			
			// Created by reflection from the class name, and the result is used directly as the
			// Cache, so that class must be a Cache.
			result = ReflectingUtils.getObjectByCls("com.dev.framework.core.cache.IgniteCache");
		}else{
			result = new MemCache(CacheNames.GLOBAL);
		}
		return result;
	}
	
	/**
	 * 获取JedisPoolConfig
	 * 
	 * @return
	 */
	@Bean
	@Scope(ConfigurableBeanFactory.SCOPE_SINGLETON)
	public JedisPoolConfig getJedisPoolConfig() {
		// One timeout value, 2000 ms by default, is both the pool's longest wait for a free
		// connection and, in the pool helpers, the socket timeout.
		int timeout = Integer.parseInt(SystemConfigProperties.getProperty("redisManager.timeout", String.valueOf(2000)));
		long maxWaitMillis = timeout;
		int maxTotal = Integer.parseInt(SystemConfigProperties.getProperty("redisManager.maxTotal", "50"));
		int maxIdle = Integer.parseInt(SystemConfigProperties.getProperty("redisManager.maxIdle", "8"));		
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxTotal(maxTotal);
		config.setMaxIdle(maxIdle);
		config.setMaxWaitMillis(maxWaitMillis);
		String  isTestOnBorrow = SystemConfigProperties.getProperty("redisManager.isTestOnBorrow", "true");
		// The check ignores case, so "TRUE" also validates connections on borrow and return. Any
		// other value switches to background idle checks instead.
		if(isTestOnBorrow.equalsIgnoreCase(Boolean.TRUE.toString())) {
			config.setTestOnBorrow(true);
			config.setTestOnReturn(true);
		}else {
			    config.setTestOnBorrow(false);
			    config.setTestOnReturn(false);
			    // These are read only when borrow checks are off. By default an evictor runs every
			    // 30000 ms, tests 10 idle connections per run and drops those idle for at least
			    // 60000 ms.
			    int TimeBetweenEvictionRunsMillis = Integer.parseInt(SystemConfigProperties.getProperty("redisManager.TimeBetweenEvictionRunsMillis", "30000"));
		        int NumTestsPerEvictionRun = Integer.parseInt(SystemConfigProperties.getProperty("redisManager.NumTestsPerEvictionRun", "10"));
		        int MinEvictableIdleTimeMillis = Integer.parseInt(SystemConfigProperties.getProperty("redisManager.MinEvictableIdleTimeMillis", "60000"));
			   // 开启jedis的后台检测线程
		       config.setTestWhileIdle(true);
		       config.setTimeBetweenEvictionRunsMillis(TimeBetweenEvictionRunsMillis);
		       config.setNumTestsPerEvictionRun(NumTestsPerEvictionRun);
		       config.setMinEvictableIdleTimeMillis(MinEvictableIdleTimeMillis);
		}
		return config;
	}

	/**
	 * 获取单实例jedisPool，只使用连接串中的第一个地址
	 * 
	 * @return
	 */
	public JedisPool getSingleJedisPool() {
		// Only the first comma-separated entry is used: "hostA:7000,hostB:7001" yields a pool on
		// hostA, port 7000. Each entry needs host:port form, since the port is read from index 1.
		JedisPoolConfig config = getJedisPoolConfig();
		String connectionString = SystemConfigProperties.getProperty("redisManager.connectionString","127.0.0.1:6379");
		int timeout = Integer.parseInt(SystemConfigProperties.getProperty("redisManager.timeout",String.valueOf(2000)));
		String ipstr = "127.0.0.1";
		int port = 6379;
		String[] strArr = connectionString.split(",");
		if(strArr.length > 0){
			String[] hostportArr = strArr[0].split(":");
			ipstr = hostportArr[0];
			port = Integer.parseInt(hostportArr[1]);
		}
		return new JedisPool(config, ipstr, port, timeout);
	}

	/**
	 * 获取多客户端shardPool
	 * 
	 * @return
	 */
	public ShardedJedisPool getShardedJedisPool() {
		List<JedisShardInfo> list = new ArrayList<JedisShardInfo>();
		JedisPoolConfig config = getJedisPoolConfig();
		String connectionString = SystemConfigProperties.getProperty("redisManager.connectionString","127.0.0.1:6379");
		int timeout = Integer.parseInt(SystemConfigProperties.getProperty("redisManager.timeout",String.valueOf(2000)));		
		String[] strArr = connectionString.split(",");
		// Every comma-separated host:port becomes one shard with the shared timeout, and
		// ShardedJedisPool spreads keys across these shards by hashing.
		for(String str : strArr){
			String[] hostportArr = str.split(":");
			JedisShardInfo jsi = new JedisShardInfo(hostportArr[0],Integer.parseInt(hostportArr[1]), timeout); 
			list.add(jsi); 
		}
		return new ShardedJedisPool(config, list);
	}

	/**
	 * 获取集群实例
	 * 
	 * @return
	 */
	public JedisCluster getJedisCluster() {
		// A HashSet drops repeated host:port entries. JedisCluster then uses these nodes as seeds
		// for the cluster layout.
		Set<HostAndPort> jedisClusterNodes = new HashSet<HostAndPort>();
		JedisPoolConfig config = getJedisPoolConfig();
		String connectionString = SystemConfigProperties.getProperty("redisManager.connectionString","127.0.0.1:6379");
		int timeout = Integer.parseInt(SystemConfigProperties.getProperty("redisManager.timeout",String.valueOf(2000)));		
		String[] strArr = connectionString.split(",");
		for(String str : strArr){
			String[] hostportArr = str.split(":");
			jedisClusterNodes.add(new HostAndPort(hostportArr[0], Integer.parseInt(hostportArr[1])));
		}
		return new JedisCluster(jedisClusterNodes, timeout, config);

	}

	

	/**
	 * 获取Redis操作抽象接口的
	 * 
	 * @return
	 */
	@Bean
	@Scope(ConfigurableBeanFactory.SCOPE_SINGLETON)
	public RedisService getRedisService() {
		RedisService result = null;
		// The expiry is resolved once and set on whichever implementation is chosen below.
		int expire = getCacheExpire();
		String globalType = SystemConfigProperties.getProperty("cacheManager.globalType", CacheConfigure.GLOBAL_MEM);
		if (ProviderEnum.redis.name().equals(globalType)) {
			String isCluster = SystemConfigProperties.getProperty("redisManager.isCluster", Boolean.FALSE.toString());		
			// The match is exact and case-sensitive, so only "true" selects cluster mode, unlike
			// isTestOnBorrow, which ignores case.
			if (Boolean.TRUE.toString().equals(isCluster)) {
				RedisClusterServiceImpl tmpResult = new RedisClusterServiceImpl();
				tmpResult.setExpire(expire);
				tmpResult.setJedisCluster(getJedisCluster());
				result = tmpResult;
			} else {
				String connString = SystemConfigProperties.getProperty("redisManager.connectionString", "127.0.0.1:6379");			
				
				// Without cluster mode, the entry count picks the client. "h1:6379,h2:6379" has
				// two entries and gives a sharded pool, while one entry gives a single-node pool.
				if (connString.split(",").length > 1) {
					RedisShardedServiceImpl tmpResult = new RedisShardedServiceImpl();
					tmpResult.setExpire(expire);
					tmpResult.setShardedJedisPool(getShardedJedisPool());
					result = tmpResult;
				} else {			
					RedisSingleServiceImpl tmpResult = new RedisSingleServiceImpl();
					tmpResult.setExpire(expire);
					tmpResult.setJedisPool(getSingleJedisPool());
					result = tmpResult;
				}
			}
		} else if (ProviderEnum.ignite.name().equals(globalType)) {
			// The ignite branch and the default both use the in-memory service, so only "redis"
			// builds Jedis connections here.
			RedisMemoryServiceImpl tmpResult = new RedisMemoryServiceImpl();
			tmpResult.setExpire(expire);
			result = tmpResult;
		} else {
			RedisMemoryServiceImpl tmpResult = new RedisMemoryServiceImpl();
			tmpResult.setExpire(expire);
			result = tmpResult;
		}
		return result;
	}

	/**
	 * The lookup order is cacheManager.expire, then redisManager.expire, then 1800, and an empty
	 * value counts as unset. For example, setting only redisManager.expire=600 gives 600. A
	 * non-numeric value throws NumberFormatException.
	 */
	private int getCacheExpire() {
		String cacheExpire = SystemConfigProperties.getProperty("cacheManager.expire", "");
		if("".equals(cacheExpire)) {
			cacheExpire = SystemConfigProperties.getProperty("redisManager.expire", "");			
		}
		
		if("".equals(cacheExpire)) {
			cacheExpire = "1800";	
		}
		return Integer.parseInt(cacheExpire);
	}

	

}
