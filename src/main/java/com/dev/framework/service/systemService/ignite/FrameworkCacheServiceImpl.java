package com.dev.framework.service.systemService.ignite;

import com.dev.framework.core.ignite.IgniteService;
import com.dev.framework.core.json.FrameworkJsonService;
import com.dev.framework.core.util.ApplicationUtils;
import com.dev.framework.service.systemService.FrameworkCacheService;

import java.util.List;
import java.util.Map;

public class FrameworkCacheServiceImpl implements FrameworkCacheService {
    
    /**
     * Resolved once when the instance is built, so the JSON service must already be registered
     * with ApplicationUtils at that point.
     */
    private FrameworkJsonService frameworkJsonService = ApplicationUtils
            .getService(FrameworkJsonService.class);
    
    /**
     * 存放string类型的字符串的缓存
     * 
     * @param key
     *            键值
     * @param value
     *            string类型的字符串
     */
    public void put(String key, String value) {
        IgniteService.put(key, value);
    }
    
    /**
     * 存放string类型的字符串的缓存，并且以单位为秒的缓存数据
     * 
     * @param key
     *            键值
     * @param value
     *            string类型的字符串
     * @param seconds
     *            有效期
     */
    public void put(String key, String value, int seconds) {
        IgniteService.put(key, value, seconds);
    }
    
    /**
     * 通过key获取对应的存放的String缓存
     * 
     * @param key
     *            键值
     * @return string类型的字符串
     */
    public String get(String key) {
        return IgniteService.get(key);
    }
    
    /**
     * 清除缓存
     * 
     * @param key
     *            键值
     */
    public void del(String key) {
        IgniteService.del(key);
    }
    
    /**
     * 清除全部缓存
     */
    public void delAll() {
        IgniteService.delAll();
    }
    
    /**
     * 根据通配符清除缓存
     * 
     * @param pattern
     *            带*的通配符
     */
    public void delByPattern(String pattern) {
        // Only the asterisk is described as a wildcard; the matching itself is done in
        // IgniteService.
        IgniteService.delByPattern(pattern);
    }
    
    /**
     * 如果是String类型的对象，直接存放，否则将对象转换成json值存放
     * 
     * @param key
     *            键值
     * @param value
     *            对象值
     */
    public void put(String key, Object value) {
        // A String goes in as is rather than through JSON, so it is not wrapped in quotes and
        // get(key) returns the same text.
        if (value instanceof String) {
            this.put(key, (String) value);
        } else {
            this.put(key, frameworkJsonService.toJson(value));
        }
    }
    
    /**
     * 将对象转换成json值存放，并设置有效期
     * 
     * @param key
     *            键值
     * @param value
     *            对象值
     * @param seconds
     *            有效期
     */
    public void put(String key, Object value, int seconds) {
        // Unlike the two-argument overload, a String value is also passed through toJson here, so
        // it is stored in its JSON form.
        this.put(key, frameworkJsonService.toJson(value), seconds);
    }
    
    /**
     * 将缓存内容转换为对象输出
     * 
     * @param key
     *            键值
     * @param clazz
     *            对象类型
     * @return 返回类型
     */
    public Object get(String key, Class<?> clazz) {
        // Assumes the stored text is JSON; a plain string stored through put(String, Object) may
        // not parse back into clazz.
        return frameworkJsonService.fromJson(this.get(key), clazz);
    }
    
    /**
     * 以hash方式存内容
     * 
     * @param key
     *            键值
     * @param field
     *            键值
     * @param value
     *            存放内容
     */
    public void hset(String key, String field, String value) {
        IgniteService.hset(key, field, value);
    }
    
    /**
     * 通过hash方式获取内容
     * 
     * @param key
     *            键值
     * @param field
     *            键值
     * @return 存放的内容
     */
    public String hget(String key, String field) {
        return IgniteService.hget(key, field);
    }
    
    /**
     * 用hash方式存放多个值
     * 
     * @param key
     *            一级键值
     * @param module
     *            二级键值
     */
    public void hmset(String key, Map<String, String> module) {
        // Each map entry becomes one field under key, the same layout hset writes one field at a
        // time.
        IgniteService.hmset(key, module);
    }
    
    /**
     * 用hash方式从一个一级键值下获取多个二级内容
     * 
     * @param key
     *            一级键值
     * @param modules
     *            二级键值
     * @return 获取到的多个键值
     */
    public List<String> hmget(String key, String[] modules) {
        // The returned list follows the order of modules.
        return IgniteService.hmget(key, modules);
    }
    
    /**
     * 获取二级内容
     * 
     * @param key
     *            一级键值
     * @return 键值和内容
     */
    public Map<String, String> hgetAll(String key) {
        return IgniteService.hgetAll(key);
    }
    
}
