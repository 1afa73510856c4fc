/*
 * Static key-value facade over the frameworkCache Ignite cache, with Redis-like hash operations
 * layered on the same cache. The cache handle and default expiry are captured once when the class
 * loads, so IgniteContext.init must have run before first use. Plain puts apply a creation-based
 * expiry, while a hash is stored as one Map value per key and merged through an entry processor.
 */
package com.dev.framework.core.ignite;

import com.dev.framework.core.configure.SystemConfigProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.cache.Cache;
import javax.cache.expiry.CreatedExpiryPolicy;
import javax.cache.expiry.Duration;
import javax.cache.processor.MutableEntry;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheEntryProcessor;

public class IgniteService {

    /**
     * Resolved at class load; if the Ignite node is not started yet this throws, and the class
     * fails to initialize.
     */
    private static IgniteCache<String, String> cache = IgniteContext.getFrameworkCache();

    /**
     * Default lifetime in seconds from cacheManager.expire, 1800 when unset; a non-numeric value
     * makes class loading fail with NumberFormatException.
     */
    private static int expire = Integer
            .parseInt(SystemConfigProperties.getProperty("cacheManager.expire", "1800"));

    public static void put(String key, String value) {
        put(key, value, expire);
    }

    /**
     * Expiry counts from creation: with seconds=60 the entry disappears 60 seconds after this put,
     * even if it is read meanwhile. Zero or negative seconds writes through the plain cache, so
     * only the cache's own configured policy applies.
     */
    public static void put(String key, String value, int seconds) {
        IgniteCache<String, String> tmpCache = cache;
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
        // Only * acts as a wildcard: user:* becomes the regex user:.*, other regex characters keep
        // their regex meaning, and matches requires the whole key to fit.
        String regex = pattern.replaceAll("\\*", "\\.\\*");
        Iterator<Cache.Entry<String, String>> it = cache.iterator();
        // Matching keys are collected during the scan and removed in one batch afterwards, not
        // while iterating.
        Set<String> keys = new HashSet<String>();
        while (it.hasNext()) {
            Cache.Entry<String, String> kv = it.next();
            if (kv.getKey().matches(regex)) {
                keys.add(kv.getKey());
            }
        }
        if(keys.size()>0){
            cache.removeAll(keys);
        }
    }

    /**
     * A hash lives in frameworkCache as one entry whose value is a map of fields, so del, delAll and
     * delByPattern remove it like any other key; it never expires. A non-hash value under the key is
     * replaced.
     */
    public static void hset(String key, String field, String value) {
        hmset(key, Collections.singletonMap(field, value));
    }

    public static String hget(String key, String field) {
        Map<String, String> hash = hash(key);
        return hash == null ? null : hash.get(field);
    }

    public static void hmset(String key, Map<String, String> hash) {
        // The fields are merged inside the entry's owner node, so concurrent writers of one hash
        // do not lose each other's fields.
        hashCache().invoke(key, new HashPut(new HashMap<String, String>(hash)));
    }

    /**
     * One result slot per requested field, in request order, null for a missing field or a missing
     * hash.
     */
    public static List<String> hmget(String key, String[] fields) {
        Map<String, String> hash = hash(key);
        List<String> result = new ArrayList<String>();
        for (String field : fields) {
            result.add(hash == null ? null : hash.get(field));
        }
        return result;
    }

    public static Map<String, String> hgetAll(String key) {
        Map<String, String> hash = hash(key);
        // Returns a copy, so the caller's changes never touch the stored map; a missing key gives
        // an empty map.
        return hash == null ? new HashMap<String, String>() : new HashMap<String, String>(hash);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static IgniteCache<String, Object> hashCache() {
        return (IgniteCache) cache;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> hash(String key) {
        Object value = hashCache().get(key);
        // A key holding a plain string counts as no hash, so hget returns null instead of failing
        // on a cast.
        return value instanceof Map ? (Map<String, String>) value : null;
    }

    /**
     * Entry processor passed to invoke and run on the node owning the key; it travels there, so
     * its fields are held in a serializable HashMap.
     */
    private static class HashPut implements CacheEntryProcessor<String, Object, Object> {

        private static final long serialVersionUID = 1L;

        private final HashMap<String, String> values;

        HashPut(HashMap<String, String> values) {
            this.values = values;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object process(MutableEntry<String, Object> entry, Object... arguments) {
            Object old = entry.getValue();
            // Builds a new map rather than mutating the old value: old {a=1,b=2} merged with {b=3}
            // gives {a=1,b=3}; a non-Map old value is dropped.
            Map<String, String> hash = old instanceof Map ? new HashMap<String, String>((Map<String, String>) old)
                    : new HashMap<String, String>();
            hash.putAll(values);
            entry.setValue(hash);
            // hmset ignores the result of invoke, so nothing is returned.
            return null;
        }
    }
}
