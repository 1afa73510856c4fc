package com.dev.framework.core.ignite;

import com.dev.framework.core.configure.SystemConfigProperties;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.cache.Cache;
import javax.cache.expiry.CreatedExpiryPolicy;
import javax.cache.expiry.Duration;

import org.apache.ignite.IgniteCache;

public class IgniteService {

    /**
     * Bound once when the class loads, so IgniteContext.init must already have run.
     */
    private static IgniteCache<String, String> cache = IgniteContext.getFrameworkCache();

    /**
     * Default lifetime in seconds, 1800 when the property is absent.
     */
    private static int expire = Integer
            .parseInt(SystemConfigProperties.getProperty("cacheManager.expire", "1800"));

    public static void put(String key, String value) {
        put(key, value, expire);
    }

    public static void put(String key, String value, int seconds) {
        IgniteCache<String, String> tmpCache = cache;
        // Zero or a negative value stores the entry with the cache's own expiry policy.
        if (seconds > 0) {
            tmpCache = cache
                    .withExpiryPolicy(new CreatedExpiryPolicy(new Duration(TimeUnit.SECONDS, seconds)));
        }
        tmpCache.put(key, value);
    }

    public static String get(String key) {
        return cache.get(key);
    }

    public static void del(String key) {
        cache.remove(key);
    }

    public static void delAll() {
        cache.removeAll();
    }

    public static void delByPattern(String pattern) {
        // Only '*' becomes a wildcard; other regex characters in the pattern keep their regex
        // meaning, and the whole key must match.
        String regex = pattern.replaceAll("\\*", "\\.\\*");
        Iterator<Cache.Entry<String, String>> it = cache.iterator();
        // Keys are gathered first so the cache is not changed while it is being iterated.
        Set<String> keys = new HashSet<String>();
        while (it.hasNext()) {
            Cache.Entry<String, String> kv = it.next();
            if (kv.getKey().matches(regex)) {
                keys.add(kv.getKey());
            }
        }
        // An empty set skips the removeAll call.
        if(keys.size()>0){
            cache.removeAll(keys);
        }
    }

    public static void hset(String key, String field, String value) {

    }

    public static String hget(String key, String field) {
        return "";
    }

    public static void hmset(String key, Map<String, String> hash) {

    }

    public static List<String> hmget(String key, String[] fields) {
        return null;
    }

    public static Map<String, String> hgetAll(String key) {
        return null;
    }
}
