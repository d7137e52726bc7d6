/*
 * Builds access tokens and keeps Redis lists that group token keys under one owner key. When the
 * token config enables JWT, createToken returns a signed JWT built from the token and
 * client-encryption settings plus the caller's context; otherwise it falls back to uuid(), whose
 * format follows the ID config. cleanAndCacheKeys first deletes every key listed under an owner
 * key and then the list itself. It then pushes the new keys and gives the list a TTL in seconds
 * from the token config's remind setting, so each call replaces the previous set.
 */
package com.lc.ibps.cloud.oauth.server.provider;

import cn.hutool.core.lang.UUID;

import com.google.common.collect.Lists;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.identifier.IdGenerator;
import com.lc.ibps.cloud.identifier.config.IdConfig;
import com.lc.ibps.cloud.oauth.entity.ContextDTO;
import com.lc.ibps.cloud.oauth.jwt.JwtUtil;
import com.lc.ibps.cloud.oauth.server.config.TokenConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 基础提供者
 * 
 *
 */
public class BaseTokenProvider extends BaseValidateProvider {

	protected static final Logger logger = LoggerFactory.getLogger(BaseTokenProvider.class);
	
	/**
	 * Injected by setter; supplies the JWT, key and expiry settings to createToken and the list
	 * TTL to cacheKeys.
	 */
	protected TokenConfig tokenConfig;
	private IdConfig idConfig;
	private IdGenerator idGenerator;
	
	@Autowired
	public void setIdConfig(IdConfig idConfig) {
		this.idConfig = idConfig;
	}
	@Autowired
	public void setTokenConfig(TokenConfig tokenConfig) {
		this.tokenConfig = tokenConfig;
	}
	@Autowired
	public void setIdGenerator(IdGenerator idGenerator) {
		this.idGenerator = idGenerator;
	}
	
	/**
	 * 获取UUID
	 * 
	 * @return
	 */
	protected String uuid() {
		// The type is matched case-insensitively; SnowFlake uses the shared generator, and any
		// other type, including uuid or an unrecognised value, yields a UUID rendered without
		// hyphens.
		if ("SnowFlake".equalsIgnoreCase(idConfig.getType())) {
			return idGenerator.getId();
		} else if ("uuid".equalsIgnoreCase(idConfig.getType())) {
			return UUID.fastUUID().toString(true);
		} else {
			return UUID.fastUUID().toString(true);
		}
	}

	/**
	 * jwt或者uuid
	 * 
	 * @param contextDTO
	 * @return
	 */
	protected String createToken(ContextDTO contextDTO) {
		if (tokenConfig.isJwt()) {
			// The client-encryption settings come from userConfig, inherited from
			// BaseValidateProvider, so both configs must be injected before a JWT can be built.
			return JwtUtil.createToken(tokenConfig.getJwtType(),
					tokenConfig.getJwtEncryptName(),
					tokenConfig.getIvKey(),
					tokenConfig.getPrivateKey(),
					tokenConfig.getPublicKey(),
					tokenConfig.getJwtSecret(),
					userConfig.getClientEncrypt().getEncryptName(),
					userConfig.getClientEncrypt().getIvKey(),
					userConfig.getClientEncrypt().getPrivateKey(),
					userConfig.getClientEncrypt().getPublicKey(),
					tokenConfig.getIssuer(), 
					tokenConfig.getAudience(), 
					tokenConfig.getSecret(),
					tokenConfig.getExpires(), contextDTO);
		} else {
			return uuid();
		}
	}

	/**
	 * 清除缓存的token，并缓存新的然后key
	 * 
	 * @param key
	 * @param cacheKeys
	 */
	protected void cleanAndCacheKeys(String key, String... cacheKeys) {
		// 先清除之前的缓存
		cleanCacheKeys(key);

		// 缓存新生成的key
		cacheKeys(key, cacheKeys);
	}

	/**
	 * 缓存key
	 * 
	 * @param key
	 * @param cacheKeys
	 */
	protected void cacheKeys(String key, String... cacheKeys) {
		// A blank owner key or an empty key array leaves Redis untouched, including the existing
		// list and its TTL.
		if (StringUtil.isBlank(key) || BeanUtils.isEmpty(cacheKeys)) {
			return;
		}

		//添加token到list
		Long size = RedisUtil.redisTemplateString.opsForList().rightPushAll(key, cacheKeys);
		// A null push count is turned into zero, and only the debug log uses it. The expire call
		// after it resets the TTL of the whole list, so earlier entries share the new expiry.
		size = Optional.ofNullable(size).orElse(0L);

		if (logger.isDebugEnabled()) {
			logger.debug("{} size {}.", key, size);
		}
		//设置过期时间
		RedisUtil.redisTemplateString.expire(key, tokenConfig.getRemind(), TimeUnit.SECONDS);
	}

	/**
	 * 清除缓存key
	 * 
	 * @param key
	 */
	protected void cleanCacheKeys(String key) {
		if (StringUtil.isBlank(key)) {
			return;
		}

		// The length is read only to bound the range read below; a missing key reports zero.
		Long size = RedisUtil.redisTemplateString.opsForList().size(key);
		size = Optional.ofNullable(size).orElse(0L);
		if (logger.isDebugEnabled()) {
			logger.debug("{} size {}.", key, size);
		}

		//查找之前的access token，并进行删除
		List<String> keys = RedisUtil.redisTemplateString.opsForList().range(key, 0L, size);
		// The range end is the list length, and Redis clamps an end past the last index, so all
		// entries are read. A null result becomes an empty list before the listed keys are
		// deleted, followed by the owner list itself.
		keys = Optional.ofNullable(keys).orElse(Lists.newArrayList());
		//删除access
		RedisUtil.redisTemplateString.delete(keys);
		//删除存放token的key
		RedisUtil.redisTemplateString.delete(key);
	}
}
