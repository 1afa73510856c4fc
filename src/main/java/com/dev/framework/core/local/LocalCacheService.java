/*
 * A static, process-wide store over one ConcurrentHashMap, each value wrapped with an absolute
 * expiry time. Expired entries are removed only when a read finds them. A hash is a
 * ConcurrentHashMap stored as the value of its key, with no expiry.
 */
package com.dev.framework.core.local;

import com.dev.framework.core.configure.SystemConfigProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * In-process cache of this JVM: keys with an expiry (cacheManager.expire seconds by default) and hashes.
 */
public class LocalCacheService {

	private static final Map<String, Entry> cache = new ConcurrentHashMap<String, Entry>();

	/**
	 * This is read once at class initialization; a non-numeric setting makes class initialization
	 * fail with NumberFormatException.
	 */
	private static int expire = Integer.parseInt(SystemConfigProperties.getProperty("cacheManager.expire", "1800"));

	private static class Entry {
		final Object value;
		final long expireAt;

		Entry(Object value, int seconds) {
			this.value = value;
			// Example: 1800 seconds gives now + 1,800,000 ms. The 1000L keeps the product in long
			// arithmetic, and Long.MAX_VALUE means never.
			this.expireAt = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : Long.MAX_VALUE;
		}

		boolean isExpired() {
			return System.currentTimeMillis() >= expireAt;
		}
	}

	public static void put(String key, Object value) {
		put(key, value, expire);
	}

	/**
	 * Zero or a negative value keeps the entry until it is deleted.
	 */
	public static void put(String key, Object value, int seconds) {
		cache.put(key, new Entry(value, seconds));
	}

	public static Object get(String key) {
		Entry entry = cache.get(key);
		if (entry == null) {
			return null;
		}
		if (entry.isExpired()) {
			// The two-argument remove deletes only this expired entry, so a fresh value put
			// meanwhile by another thread survives.
			cache.remove(key, entry);
			return null;
		}
		return entry.value;
	}

	public static void del(String key) {
		cache.remove(key);
	}

	public static void delAll() {
		cache.clear();
	}

	/**
	 * '*' matches any run of characters and every other character matches itself; the whole key must match.
	 */
	public static void delByPattern(String pattern) {
		// Each literal run stays quoted and each '*' becomes an unquoted ".*". Example: "a*b"
		// becomes \Qa\E.*\Qb\E, which matches "axyb" but not "axybc".
		String regex = Pattern.quote(pattern).replace("*", "\\E.*\\Q");
		cache.keySet().removeIf(key -> key.matches(regex));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> hash(String key, boolean create) {
		Object value = get(key);
		// A key holding a non-Map value reads as no hash; when create is true, that value is
		// replaced by a new empty hash.
		if (value instanceof Map) {
			return (Map<String, String>) value;
		}
		if (!create) {
			return null;
		}
		Map<String, String> result = new ConcurrentHashMap<String, String>();
		cache.put(key, new Entry(result, 0));
		return result;
	}

	/**
	 * Synchronized so that two writers on a missing key cannot each create a map and lose one;
	 * hget and the other readers do not lock.
	 */
	public static synchronized void hset(String key, String field, String value) {
		hash(key, true).put(field, value);
	}

	public static String hget(String key, String field) {
		Map<String, String> hash = hash(key, false);
		return hash == null ? null : hash.get(field);
	}

	public static synchronized void hmset(String key, Map<String, String> values) {
		hash(key, true).putAll(values);
	}

	public static List<String> hmget(String key, String[] fields) {
		Map<String, String> hash = hash(key, false);
		List<String> result = new ArrayList<String>();
		for (String field : fields) {
			result.add(hash == null ? null : hash.get(field));
		}
		return result;
	}

	public static Map<String, String> hgetAll(String key) {
		Map<String, String> hash = hash(key, false);
		// A copy, so the caller cannot change the cached hash; a missing key gives an empty map,
		// not null.
		return hash == null ? new HashMap<String, String>() : new HashMap<String, String>(hash);
	}
}
