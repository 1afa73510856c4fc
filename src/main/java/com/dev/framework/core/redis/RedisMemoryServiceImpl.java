/*
 * Keeps every value in a map of database number to key to Entry. An Entry pairs the value with an
 * absolute expiry. Reads go through entry(), which drops a value whose time has passed. The typed
 * accessors string, list and hash then check the value's class and throw IllegalStateException on
 * a mismatch. Lists and hashes are removed once they become empty. Only the push and hset
 * overloads take a database number; every other call works on database 0.
 */
package com.dev.framework.core.redis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * RedisService kept in this JVM's memory, used when no Redis server is configured. Values,
 * lists and hashes live in numbered databases like Redis's; database 0 is the default.
 * Expiry follows the Jedis implementations: set(key, value) applies the default expire given
 * to setExpire when it is above zero, setex with seconds of zero or less stores without expiry,
 * and lists and hashes never expire. Every method is synchronized on this instance.
 */
public class RedisMemoryServiceImpl implements RedisService {

	private static final int DEFAULT_DB = 0;

	/**
	 * Default lifetime in seconds for set(key, value); zero or less means no expiry.
	 */
	private int expire = 0;

	/**
	 * Inner maps are created on first use by db() and are never removed.
	 */
	private final Map<Integer, Map<String, Entry>> databases = new HashMap<Integer, Map<String, Entry>>();

	private static class Entry {
		final Object value;
		/** Absolute expiry time in milliseconds, 0 for none. */
		final long expireAt;

		Entry(Object value, long expireAt) {
			this.value = value;
			this.expireAt = expireAt;
		}

		boolean isExpired(long now) {
			// 0 means no expiry; an entry whose expiry equals the current time counts as expired.
			return expireAt > 0 && expireAt <= now;
		}
	}

	public int getExpire() {
		return expire;
	}

	public void setExpire(int expire) {
		this.expire = expire;
	}

	/**
	 * Reads create the map too, so a lookup on an unused database leaves an empty map behind.
	 */
	private Map<String, Entry> db(int database) {
		Map<String, Entry> result = databases.get(database);
		if (result == null) {
			result = new HashMap<String, Entry>();
			databases.put(database, result);
		}
		return result;
	}

	/**
	 * Expiry is lazy: an expired entry is removed only when read here or swept by purge.
	 */
	private Entry entry(int database, String key) {
		Map<String, Entry> map = db(database);
		Entry e = map.get(key);
		if (e != null && e.isExpired(System.currentTimeMillis())) {
			map.remove(key);
			e = null;
		}
		return e;
	}

	/**
	 * A full sweep, run before counting or listing keys so expired keys are not reported.
	 */
	private void purge(Map<String, Entry> map) {
		long now = System.currentTimeMillis();
		Iterator<Map.Entry<String, Entry>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			if (it.next().getValue().isExpired(now)) {
				it.remove();
			}
		}
	}

	private static RuntimeException wrongType(String key) {
		return new IllegalStateException("WRONGTYPE Operation against a key holding the wrong kind of value: " + key);
	}

	/**
	 * Returns null for a missing or expired key and throws when the key holds a list or hash.
	 */
	private String string(int database, String key) {
		Entry e = entry(database, key);
		if (e == null) {
			return null;
		}
		if (!(e.value instanceof String)) {
			throw wrongType(key);
		}
		return (String) e.value;
	}

	@SuppressWarnings("unchecked")
	private LinkedList<String> list(int database, String key, boolean create) {
		Entry e = entry(database, key);
		if (e == null) {
			if (!create) {
				return null;
			}
			LinkedList<String> list = new LinkedList<String>();
			db(database).put(key, new Entry(list, 0));
			return list;
		}
		// The check is on the concrete class, which matches the lists this class creates.
		if (!(e.value instanceof LinkedList)) {
			throw wrongType(key);
		}
		return (LinkedList<String>) e.value;
	}

	@SuppressWarnings("unchecked")
	private Map<String, String> hash(int database, String key, boolean create) {
		Entry e = entry(database, key);
		if (e == null) {
			if (!create) {
				return null;
			}
			Map<String, String> hash = new LinkedHashMap<String, String>();
			db(database).put(key, new Entry(hash, 0));
			return hash;
		}
		// The check is on the concrete class, which matches the hashes this class creates.
		if (!(e.value instanceof LinkedHashMap)) {
			throw wrongType(key);
		}
		return (Map<String, String>) e.value;
	}

	/** Removes an emptied list or hash, as Redis does. */
	private void dropIfEmpty(int database, String key, Object container) {
		// && binds tighter than ||, so an empty list or an empty map both qualify; other values
		// are left alone.
		if (container instanceof List && ((List<?>) container).isEmpty()
				|| container instanceof Map && ((Map<?, ?>) container).isEmpty()) {
			db(database).remove(key);
		}
	}

	private void store(String key, String value, int seconds) {
		if (value == null) {
			throw new IllegalArgumentException("value sent to redis cannot be null");
		}
		// Example: 60 seconds gives now + 60,000 ms, computed in long; zero or negative gives 0,
		// meaning no expiry.
		long expireAt = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
		db(DEFAULT_DB).put(key, new Entry(value, expireAt));
	}

	@Override
	public synchronized void set(String key, String value) {
		store(key, value, expire);
	}

	@Override
	public synchronized void setex(String key, int seconds, String value) {
		store(key, value, seconds);
	}

	@Override
	public synchronized boolean exists(String key) {
		return entry(DEFAULT_DB, key) != null;
	}

	@Override
	public synchronized String get(String key) {
		return string(DEFAULT_DB, key);
	}

	@Override
	public synchronized void del(String key) {
		// Removes the key whatever it holds, whether a string, a list or a hash.
		db(DEFAULT_DB).remove(key);
	}

	@Override
	public synchronized void flushDB() {
		// Only database 0 is cleared; other numbered databases keep their keys.
		db(DEFAULT_DB).clear();
	}

	/**
	 * Deletes the keys of the default database that match the pattern (Redis glob syntax).
	 */
	@Override
	public synchronized void flushDB(String pattern) {
		Map<String, Entry> map = db(DEFAULT_DB);
		Pattern p = globToPattern(pattern);
		Iterator<String> it = map.keySet().iterator();
		while (it.hasNext()) {
			if (p.matcher(it.next()).matches()) {
				it.remove();
			}
		}
	}

	@Override
	public synchronized Long dbSize() {
		Map<String, Entry> map = db(DEFAULT_DB);
		// The sweep runs first so the count covers live keys only.
		purge(map);
		return Long.valueOf(map.size());
	}

	@Override
	public synchronized Set<String> keys(String pattern) {
		Map<String, Entry> map = db(DEFAULT_DB);
		purge(map);
		Pattern p = globToPattern(pattern);
		// A TreeSet, so the keys come back sorted.
		Set<String> result = new TreeSet<String>();
		for (String key : map.keySet()) {
			if (p.matcher(key).matches()) {
				result.add(key);
			}
		}
		return result;
	}

	@Override
	public synchronized Long rpush(String key, String... strings) {
		// Monitors are reentrant, so calling the synchronized overload while holding the lock is
		// allowed.
		return rpush(key, DEFAULT_DB, strings);
	}

	@Override
	public synchronized Long rpush(String key, int database, String... strings) {
		LinkedList<String> list = list(database, key, true);
		for (String s : strings) {
			list.addLast(s);
		}
		long size = list.size();
		// Pushing no strings creates an empty list, which is removed again here; the call returns
		// 0 and leaves no key.
		dropIfEmpty(database, key, list);
		return size;
	}

	@Override
	public synchronized Long lpush(String key, String... strings) {
		return lpush(key, DEFAULT_DB, strings);
	}

	@Override
	public synchronized Long lpush(String key, int database, String... strings) {
		LinkedList<String> list = list(database, key, true);
		for (String s : strings) {
			list.addFirst(s);
		}
		long size = list.size();
		dropIfEmpty(database, key, list);
		return size;
	}

	@Override
	public synchronized String rpop(String key) {
		LinkedList<String> list = list(DEFAULT_DB, key, false);
		if (list == null || list.isEmpty()) {
			return null;
		}
		String result = list.removeLast();
		dropIfEmpty(DEFAULT_DB, key, list);
		return result;
	}

	@Override
	public synchronized String lpop(String key) {
		LinkedList<String> list = list(DEFAULT_DB, key, false);
		if (list == null || list.isEmpty()) {
			return null;
		}
		String result = list.removeFirst();
		dropIfEmpty(DEFAULT_DB, key, list);
		return result;
	}

	@Override
	public synchronized Long llen(String key) {
		LinkedList<String> list = list(DEFAULT_DB, key, false);
		return Long.valueOf(list == null ? 0 : list.size());
	}

	@Override
	public synchronized List<String> lrange(String key, long start, long end) {
		LinkedList<String> list = list(DEFAULT_DB, key, false);
		List<String> result = new ArrayList<String>();
		if (list == null) {
			return result;
		}
		int size = list.size();
		// Negative indexes count from the end. Example: size 5, start -2, end -1 gives from 3 and
		// to 4, the last two elements. An end past the list is clamped to size - 1. When from
		// exceeds to, for example start 7, the loop does not run and the result is empty.
		long from = start < 0 ? Math.max(size + start, 0) : start;
		long to = end < 0 ? size + end : Math.min(end, size - 1);
		for (long i = from; i <= to; i++) {
			result.add(list.get((int) i));
		}
		return result;
	}

	/**
	 * Removes up to |count| elements equal to value, from the head when count is positive, from
	 * the tail when negative, and all of them when zero; returns how many were removed.
	 */
	@Override
	public synchronized Long lrem(String key, long count, String value) {
		LinkedList<String> list = list(DEFAULT_DB, key, false);
		if (list == null) {
			return 0L;
		}
		long removed = 0;
		// A count of 0 removes every match.
		long limit = count == 0 ? Long.MAX_VALUE : Math.abs(count);
		// Walking backwards handles negative counts. Example: [a,b,a,c,a] with count -2 removes
		// the last two "a" elements and leaves [a,b,c].
		Iterator<String> it = count < 0 ? list.descendingIterator() : list.iterator();
		while (it.hasNext() && removed < limit) {
			String s = it.next();
			// A null-safe comparison, so a null value only matches null elements.
			if (s == null ? value == null : s.equals(value)) {
				it.remove();
				removed++;
			}
		}
		dropIfEmpty(DEFAULT_DB, key, list);
		return removed;
	}

	@Override
	public synchronized String ltrim(String key, long start, long end) {
		LinkedList<String> list = list(DEFAULT_DB, key, false);
		if (list == null) {
			// Returns Redis's reply string even when the key is missing.
			return "OK";
		}
		int size = list.size();
		long from = start < 0 ? Math.max(size + start, 0) : start;
		long to = end < 0 ? size + end : Math.min(end, size - 1);
		// An empty or out-of-range window clears the list, and dropIfEmpty then removes the key.
		// Example: start -1 and end -3 on size 5 give from 4 and to 2, so everything goes.
		if (from > to || from >= size) {
			list.clear();
		} else {
			// size - 1 - to elements come off the tail, then from elements come off the head.
			// Example: size 5 with start 1 and end 2 drops two from the tail and one from the
			// head, keeping indexes 1 and 2.
			for (long i = size - 1; i > to; i--) {
				list.removeLast();
			}
			for (long i = 0; i < from; i++) {
				list.removeFirst();
			}
		}
		dropIfEmpty(DEFAULT_DB, key, list);
		return "OK";
	}

	@Override
	public synchronized void hset(String key, String field, String value) {
		hset(key, DEFAULT_DB, field, value);
	}

	@Override
	public synchronized void hset(String key, int database, String field, String value) {
		// With create true, a key holding a string or list throws instead of being overwritten.
		hash(database, key, true).put(field, value);
	}

	@Override
	public synchronized void hset(String key, String[] field, String[] value) {
		hset(key, DEFAULT_DB, field, value);
	}

	@Override
	public synchronized void hset(String key, int database, String[] field, String[] value) {
		// Both checks run before the hash is created, so a mismatch writes nothing and empty
		// arrays create no key.
		if (field.length != value.length) {
			throw new IllegalArgumentException("field and value arrays differ in length");
		}
		if (field.length == 0) {
			return;
		}
		Map<String, String> hash = hash(database, key, true);
		for (int i = 0; i < field.length; i++) {
			hash.put(field[i], value[i]);
		}
	}

	@Override
	public synchronized String hget(String key, String field) {
		Map<String, String> hash = hash(DEFAULT_DB, key, false);
		return hash == null ? null : hash.get(field);
	}

	@Override
	public synchronized Map<String, String> hgetAll(String key) {
		Map<String, String> hash = hash(DEFAULT_DB, key, false);
		Map<String, String> result = new HashMap<String, String>();
		if (hash != null) {
			result.putAll(hash);
		}
		return result;
	}

	@Override
	public synchronized void hmset(String key, Map<String, String> values) {
		if (values == null || values.isEmpty()) {
			return;
		}
		// The empty check above keeps an empty hash key from being created.
		hash(DEFAULT_DB, key, true).putAll(values);
	}

	@Override
	public synchronized List<String> hmget(String key, String[] fields) {
		Map<String, String> hash = hash(DEFAULT_DB, key, false);
		List<String> result = new ArrayList<String>();
		for (String f : fields) {
			// The result has one slot per requested field, with null for a missing field or a
			// missing key.
			result.add(hash == null ? null : hash.get(f));
		}
		return result;
	}

	@Override
	public synchronized long hdel(String key, String... fields) {
		Map<String, String> hash = hash(DEFAULT_DB, key, false);
		if (hash == null) {
			return 0;
		}
		long removed = 0;
		for (String f : fields) {
			// Only fields that were present are counted; a field named twice counts once, because
			// it is gone the second time.
			if (hash.containsKey(f)) {
				hash.remove(f);
				removed++;
			}
		}
		// Removing the last field removes the key itself.
		dropIfEmpty(DEFAULT_DB, key, hash);
		return removed;
	}

	/**
	 * Redis glob: '*' any run, '?' one character, [...] a class (with '^' negation), '\' escapes.
	 */
	static Pattern globToPattern(String glob) {
		// Builds a Java regex one glob character at a time, quoting every literal. Example:
		// "a?[0-9]*" becomes \Qa\E.[0-9].*, which matches "ab7xyz".
		StringBuilder sb = new StringBuilder();
		int len = glob.length();
		for (int i = 0; i < len; i++) {
			char c = glob.charAt(i);
			switch (c) {
			case '*':
				sb.append(".*");
				break;
			case '?':
				sb.append('.');
				break;
			case '\\':
				if (i + 1 < len) {
					// The escaped character is consumed and matched literally.
					sb.append(Pattern.quote(String.valueOf(glob.charAt(++i))));
				} else {
					// A trailing backslash matches a literal backslash.
					sb.append("\\\\");
				}
				break;
			case '[': {
				int close = glob.indexOf(']', i + 1);
				// A '[' without a closing ']' is matched literally.
				if (close < 0) {
					sb.append("\\[");
					break;
				}
				String body = glob.substring(i + 1, close);
				// "[]" and "[^]" are matched as literal text, since an empty class is not a valid
				// regex.
				if (body.isEmpty() || "^".equals(body)) {
					sb.append(Pattern.quote("[" + body + "]"));
					i = close;
					break;
				}
				StringBuilder cls = new StringBuilder("[");
				int j = 0;
				if (body.startsWith("^")) {
					cls.append('^');
					j = 1;
				}
				for (; j < body.length(); j++) {
					char b = body.charAt(j);
					// A '-' between two characters stays a range; a leading or trailing '-' is
					// escaped and matched literally.
					if (b == '-' && j > 0 && j < body.length() - 1) {
						cls.append('-');
					} else if (Character.isLetterOrDigit(b)) {
						cls.append(b);
					} else {
						// Other non-alphanumeric characters are escaped so regex class syntax such
						// as '&' or '[' is taken literally.
						cls.append('\\').append(b);
					}
				}
				cls.append(']');
				sb.append(cls);
				i = close;
				break;
			}
			default:
				sb.append(Pattern.quote(String.valueOf(c)));
			}
		}
		// DOTALL lets '*' and '?' match newlines inside keys as well.
		return Pattern.compile(sb.toString(), Pattern.DOTALL);
	}
}
