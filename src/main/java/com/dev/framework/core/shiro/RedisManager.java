/*
 * Thin delegate from instance calls to the static RedisUtils get, put, del, flush, size and
 * key-pattern operations.
 */
package com.dev.framework.core.shiro;

import com.dev.framework.core.redis.RedisUtils;

import java.util.Set;

public class RedisManager {
    /**
     * Expiry used by the two-argument set. It defaults to 0 and is changed through setExpire.
     */
    private int expire = 0;

    public void init() {
    }

    public Object get(Object key) {
        return RedisUtils.get(key);
    }

    public Object set(Object key, Object value) {
        RedisUtils.put(key, value, expire);
        return value;
    }

    public Object set(Object key, Object value, int expire) {
        RedisUtils.put(key, value, expire);
        return value;
    }

    public void del(Object key) {
        RedisUtils.del(key);
    }

    public void flushDB() {
        RedisUtils.flushDB();
    }

    public Long dbSize() {
        return RedisUtils.dbSize();
    }

    public Set<String> keys(String pattern) {
        return RedisUtils.keys(pattern);
    }

	public int getExpire() {
		return expire;
	}

	public void setExpire(int expire) {
		this.expire = expire;
	}
}
