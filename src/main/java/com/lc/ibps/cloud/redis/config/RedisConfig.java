package com.lc.ibps.cloud.redis.config;

import com.lc.ibps.cloud.redis.utils.RedisUtil;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.GenericToStringSerializer;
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

	@PostConstruct
	public void init() {
		StringRedisSerializer stringSerializer = StringRedisSerializer.UTF_8;

		RedisTemplate<String, Object> objectTemplate = new RedisTemplate<>();
		objectTemplate.setConnectionFactory(connectionFactory);
		GenericJackson2JsonRedisSerializer jsonSerializer = new GenericJackson2JsonRedisSerializer();
		objectTemplate.setKeySerializer(stringSerializer);
		objectTemplate.setHashKeySerializer(stringSerializer);
		objectTemplate.setValueSerializer(jsonSerializer);
		objectTemplate.setHashValueSerializer(jsonSerializer);
		objectTemplate.afterPropertiesSet();

		RedisTemplate<String, String> stringTemplate = new RedisTemplate<>();
		stringTemplate.setConnectionFactory(connectionFactory);
		stringTemplate.setKeySerializer(stringSerializer);
		stringTemplate.setHashKeySerializer(stringSerializer);
		stringTemplate.setValueSerializer(stringSerializer);
		stringTemplate.setHashValueSerializer(stringSerializer);
		stringTemplate.afterPropertiesSet();

		RedisTemplate<String, Integer> integerTemplate = new RedisTemplate<>();
		integerTemplate.setConnectionFactory(connectionFactory);
		GenericToStringSerializer<Integer> integerSerializer = new GenericToStringSerializer<>(Integer.class);
		integerTemplate.setKeySerializer(stringSerializer);
		integerTemplate.setHashKeySerializer(stringSerializer);
		integerTemplate.setValueSerializer(integerSerializer);
		integerTemplate.setHashValueSerializer(integerSerializer);
		integerTemplate.afterPropertiesSet();

		RedisUtil.redisTemplate = objectTemplate;
		RedisUtil.redisTemplateString = stringTemplate;
		RedisUtil.redisTemplateInteger = integerTemplate;
	}
}
