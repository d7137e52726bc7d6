/*
 * Builds three Redis templates on one connection factory and publishes them through the static
 * fields of RedisUtil, so non-Spring code can reach Redis. All three use UTF-8 string keys and
 * hash keys and differ only in the value serializer. They exist only after init has run.
 */
package com.lc.ibps.cloud.redis.config;

import com.lc.ibps.cloud.redis.utils.RedisUtil;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.GenericToStringSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * 构造 Redis 模板并设置到 RedisUtil（键与哈希键均为字符串）
 */
@Configuration
public class RedisConfig {

	private final RedisConnectionFactory connectionFactory;

	public RedisConfig(RedisConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	/**
	 * Runs once after construction. Code that reads RedisUtil's fields before this point sees
	 * null.
	 */
	@PostConstruct
	public void init() {
		// The general template stores values as JSON, the string template as UTF-8 text, and the
		// integer template as the number's text.
		RedisUtil.redisTemplate = template(new GenericJackson2JsonRedisSerializer());
		RedisUtil.redisTemplateString = template(StringRedisSerializer.UTF_8);
		RedisUtil.redisTemplateInteger = template(new GenericToStringSerializer<>(Integer.class));
	}

	/**
	 * 字符串键与哈希键，值与哈希值用给定的序列化器
	 */
	private <V> RedisTemplate<String, V> template(RedisSerializer<V> valueSerializer) {
		RedisTemplate<String, V> template = new RedisTemplate<>();
		template.setConnectionFactory(connectionFactory);
		template.setKeySerializer(StringRedisSerializer.UTF_8);
		template.setHashKeySerializer(StringRedisSerializer.UTF_8);
		template.setValueSerializer(valueSerializer);
		template.setHashValueSerializer(valueSerializer);
		// Needed because these templates are created by hand and are not initialized as Spring
		// beans.
		template.afterPropertiesSet();
		return template;
	}
}
