/*
 * Lists Redis keys by literal prefix with non-blocking SCAN and reads a key's remaining time to
 * live. It uses the JSON-valued template published by the cloud RedisUtil. The result is sorted
 * and capped at the requested count.
 */
package com.lc.ibps.components.cache.redis;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;

/** Redis 键的查找（SCAN）与剩余存活时间。 */
public class RedisUtil {

	/**
	 * The count hint sent with each SCAN step. It affects how much work each step does, not how
	 * many keys are returned.
	 */
	private static final long SCAN_BATCH = 1000L;

	private RedisUtil() {
	}

	/** 单例持有者。 */
	public static final class Singleton {

		private static final RedisUtil INSTANCE = new RedisUtil();

		private Singleton() {
		}

		public static RedisUtil getInstance() {
			return INSTANCE;
		}
	}

	/** 以 prefix 开头的键，按字典序，最多 count 个。 */
	public Set<String> findByPrefix(int count, String prefix) {
		Set<String> keys = new TreeSet<>();
		// The prefix is escaped and then followed by *, so "a*b" becomes the pattern a\*b*, which
		// matches only keys starting with the literal text a*b.
		ScanOptions options = ScanOptions.scanOptions().match(escape(prefix) + "*").count(SCAN_BATCH).build();
		try (Cursor<String> cursor = template().scan(options)) {
			// Stops as soon as count keys are collected; a count of zero or less returns an empty
			// set. The TreeSet also merges any key that SCAN returns more than once.
			while (cursor.hasNext() && keys.size() < count) {
				keys.add(cursor.next());
			}
		}
		return keys;
	}

	/** 剩余存活秒数：-1 永不过期，-2 不存在。 */
	public Long ttl(String key) {
		// Returns whole seconds, with -1 for a key without expiry and -2 for a missing key.
		return template().getExpire(key, TimeUnit.SECONDS);
	}

	private static RedisTemplate<String, Object> template() {
		return com.lc.ibps.cloud.redis.utils.RedisUtil.redisTemplate;
	}

	/** 转义 glob 特殊字符，使前缀按字面匹配。 */
	private static String escape(String prefix) {
		StringBuilder sb = new StringBuilder();
		for (char c : prefix.toCharArray()) {
			// Only these five characters have special meaning in Redis glob patterns.
			if (c == '*' || c == '?' || c == '[' || c == ']' || c == '\\') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
