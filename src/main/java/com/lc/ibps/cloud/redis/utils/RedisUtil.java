/*
 * Holds the Redis templates as static fields so that static helpers can use them. The fields are
 * null until RedisConfig.init assigns them.
 */
package com.lc.ibps.cloud.redis.utils;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * Redis 模板的静态入口，启动时由 RedisConfig 设置
 */
public class RedisUtil {

	public static RedisTemplate<String, Object> redisTemplate;
	public static RedisTemplate<String, String> redisTemplateString;
	public static RedisTemplate<String, Integer> redisTemplateInteger;

	private RedisUtil() {
	}
}
