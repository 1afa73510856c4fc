package com.dev.framework.service.systemService;

import com.dev.framework.core.annotation.DisabledLog;

/**
 * 全局缓存服务
 *
 *
 */
@Deprecated
public interface GlobalCacheService {
	/**
	 * 增加全局缓存
	 * 
	 * @param key
	 * @param value
	 */
	@DisabledLog
	@Deprecated()
	public void put(Object key, Object value);

	/**
	 * 增加全局缓存,并指定过期时间
	 * 
	 * @param key
	 * @param value
	 * @param duration
	 *            秒为单位的过期时间
	 */
	@Deprecated()
	@DisabledLog
	public void put(Object key, Object value, int duration);

	/**
	 * 读取全局缓存
	 * 
	 * @param key
	 * @return
	 */
	@DisabledLog
	@Deprecated()
	public Object get(Object key);

	/**
	 * 删除全局缓存
	 * 
	 * @param key
	 */
	@DisabledLog
	@Deprecated()
	public void del(Object key);

	/**
	 * 存入一个字符串的缓存
	 * 
	 * @param key
	 * @param value
	 */
	@DisabledLog
	public void putString(String key, String value);

	/**
	 * 存入一个字符串的缓存，带过期时间的
	 * 
	 * @param key
	 *            键
	 * @param value
	 *            值
	 * @param expireTime
	 *            秒为单位，多长时间后过期
	 */
	@DisabledLog
	public void putString(String key, String value, int expireTime);

	/**
	 * 获取一个字符串的缓存
	 * 
	 * @param key
	 * @return
	 */
	@DisabledLog
	public String getString(String key);

	/**
	 * 删除一个缓存
	 * 
	 * @param key
	 */
	@DisabledLog
	public void delString(String key);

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

}
