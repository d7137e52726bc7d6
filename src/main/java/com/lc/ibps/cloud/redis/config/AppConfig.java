/*
 * Builds every Redis key from one configured prefix, joining the prefix and the given parts with
 * colons.
 */
package com.lc.ibps.cloud.redis.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 应用 Redis 键配置
 */
@Component
public class AppConfig {

	private static final String SEPARATOR = ":";

	/**
	 * Falls back to ibps:oauth when app.redis-prefix is not set.
	 */
	@Value("${app.redis-prefix:ibps:oauth}")
	private String redisPrefix;

	/**
	 * 前缀与各部分以冒号连接，部分越少的键是部分越多的键的前缀
	 */
	public String getRedisKey(String... parts) {
		// For example, ("captcha", "abc") gives ibps:oauth:captcha:abc. With no parts, the result
		// is the bare prefix. A null part is appended as the text "null".
		StringBuilder key = new StringBuilder(redisPrefix);
		if (parts != null) {
			for (String part : parts) {
				key.append(SEPARATOR).append(part);
			}
		}
		return key.toString();
	}
}
