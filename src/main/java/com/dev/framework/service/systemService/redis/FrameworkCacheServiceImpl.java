/*
 * Cache service that stores everything through RedisService, with FrameworkJsonService converting
 * objects to and from strings; both are looked up through ApplicationUtils when the object is
 * built. String and hash operations map directly onto RedisService calls; the Object overloads add
 * JSON conversion.
 */
package com.dev.framework.service.systemService.redis;

import com.dev.framework.core.json.FrameworkJsonService;
import com.dev.framework.core.redis.RedisService;
import com.dev.framework.core.util.ApplicationUtils;
import com.dev.framework.service.systemService.FrameworkCacheService;

import java.util.List;
import java.util.Map;

/**
 * 缓存服务实现
 */
public class FrameworkCacheServiceImpl implements FrameworkCacheService {

	
	private FrameworkJsonService frameworkJsonService;
	
	/**
	 * Field initializers run before the constructor body, so this lookup happens first and both
	 * services must be obtainable at construction.
	 */
	private RedisService redisService =  ApplicationUtils.getService(RedisService.class);	

	public static final String GLOBAL_MEM ="mem";
	
	public FrameworkCacheServiceImpl(){
		frameworkJsonService=ApplicationUtils.getService(FrameworkJsonService.class);
	}
	
	public void put(String key, String value) {
		redisService.set(key, value);
	}

	public void put(String key, String value, int seconds) {
		redisService.setex(key, seconds, value);
	}

	public String get(String key) {
		return redisService.get(key);
	}

	public void del(String key) {
		redisService.del(key);
	}

	public void delAll() {
		redisService.flushDB();
	}
	
	public void delByPattern(String pattern) {
		redisService.flushDB(pattern);
	}

	public void put(String key, Object value) {
		// Strings are stored raw, not as JSON, so they read back unchanged through get(String).
		if(value instanceof String){
			put(key,(String)value);
		}else{
			put(key,frameworkJsonService.toJson(value));
		}
	}

	public void put(String key, Object value, int seconds) {
		
		// Unlike the two-argument form, a String value is JSON-encoded here too before it is
		// stored with the expiry.
		put(key,frameworkJsonService.toJson(value),seconds);
	}

	public Object get(String key, Class<?> clazz) {
		return frameworkJsonService.fromJson(get(key), clazz);
	}


	public void hset(String key, String field, String value) {
		redisService.hset(key, field, value);
	}

	public String hget(String key, String field) {
		return redisService.hget(key, field);
	}

	public void hmset(String key, Map<String, String> hash) {
		redisService.hmset(key, hash);
	}
	
	public List<String> hmget(String key, String[] fields) {
		return redisService.hmget(key, fields);
	}

	public Map<String, String> hgetAll(String key) {
		return redisService.hgetAll(key);
	}

}
