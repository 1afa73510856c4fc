package com.dev.framework.service.systemService;

import com.dev.framework.core.annotation.DisabledLog;

import java.util.List;
import java.util.Map;

/**
 * 统一缓存服务
 *
 *
 */
public interface FrameworkCacheService {

	/**
	 * 存入一个字符串的缓存
	 * 
	 * @param key
	 *            键
	 * @param value
	 *            值
	 */
	@DisabledLog
	public void put(String key, String value);

	/**
	 * 存入一个对象的缓存
	 * 
	 * @param key
	 *            键
	 * @param value
	 *            值
	 */
	@DisabledLog
	public void put(String key, Object value);

	/**
	 * 存入一个字符串的缓存
	 * 
	 * @param key
	 *            键
	 * @param value
	 *            值
	 * @param expireTime
	 *            秒为单位，多长时间后过期
	 */
	@DisabledLog
	public void put(String key, String value, int expireTime);

	/**
	 *  存入一个对象的缓存
	 * @param key
	 *            键
	 * @param value
	 *            值
	 * @param expireTime
	 *            秒为单位，多长时间后过期
	 */
	@DisabledLog
	public void put(String key, Object value, int expireTime);

	/**
	 * 获取一个字符串的缓存
	 * 
	 * @param key
	 *            键
	 * @return 值
	 */
	@DisabledLog
	public String get(String key);

	/**
	 * 获取一个对象的缓存
	 * 
	 * @param key
	 * @param cls
	 * @return
	 */
	@DisabledLog
	public Object get(String key, Class<?> cls);

	/**
	 * 删除一个缓存
	 * 
	 * @param key
	 */
	@DisabledLog
	public void del(String key);

	/**
	 * 删除所有缓存
	 */
	@DisabledLog
	public void delAll();

	/**
	 * 删除多个缓存
	 * 
	 * @param key
	 */
	@DisabledLog
	public void delByPattern(String key);

	/**
	 * hset
	 * 
	 * @param key
	 * @param field
	 * @param value
	 */
	@DisabledLog
	public void hset(String key, String field, String value);

	/**
	 * hget
	 * 
	 * @param key
	 * @param field
	 */
	@DisabledLog
	public String hget(String key, String field);

	/**
	 * hmset
	 * 
	 * @param key
	 * @param value
	 */
	@DisabledLog
	public void hmset(String key, Map<String, String> value);

	/**
	 * hmget
	 * 
	 * @param key
	 * @param field
	 */
	@DisabledLog
	public List<String> hmget(String key, String[] field);

	/**
	 * hgetAll
	 * 
	 * @param key
	 */
	@DisabledLog
	public Map<String, String> hgetAll(String key);

}
