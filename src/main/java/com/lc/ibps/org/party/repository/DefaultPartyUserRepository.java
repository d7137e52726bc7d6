/*
 * Loads a user with employee status by account, using PartyUserRepository's shared query and
 * mapper, with a Redis cache keyed by account in front. PartyUser deletes the entry after a
 * password change. A per-thread flag lets a caller force database reads between setSkipCache and
 * removeSkipCache.
 */
package com.lc.ibps.org.party.repository;

import java.util.concurrent.TimeUnit;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.redis.config.AppConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;

/**
 * 用户仓库（带 Redis 缓存，键 getRedisKey("user", account)）
 */
@Repository
public class DefaultPartyUserRepository {

	/** 缓存的用户记录存活时间（分钟） */
	private static final long CACHE_MINUTES = 30L;

	/**
	 * Per-thread flag that stays set until removeSkipCache; callers should pair the two calls in a
	 * finally block, or a pooled thread keeps skipping the cache for later work.
	 */
	private static final ThreadLocal<Boolean> SKIP_CACHE = new ThreadLocal<>();

	private final JdbcTemplate jdbcTemplate;
	private final AppConfig appConfig;

	public DefaultPartyUserRepository(JdbcTemplate jdbcTemplate, AppConfig appConfig) {
		this.jdbcTemplate = jdbcTemplate;
		this.appConfig = appConfig;
	}

	/**
	 * 读取用户，优先取缓存；当前线程 setSkipCache() 期间直接读库
	 */
	public DefaultPartyUserPo getByAccount4Cache(String account) {
		// Only Boolean.TRUE skips the cache. A blank account never builds a key and goes straight
		// to the database.
		if (Boolean.TRUE.equals(SKIP_CACHE.get()) || StringUtil.isBlank(account)) {
			return getByAccount(account);
		}
		String key = appConfig.getRedisKey("user", account);
		Object cached = RedisUtil.redisTemplate.opsForValue().get(key);
		// A miss, or a cached value of any other type, falls through to the database, and the
		// result then overwrites the key.
		if (cached instanceof DefaultPartyUserPo) {
			return (DefaultPartyUserPo) cached;
		}
		DefaultPartyUserPo user = getByAccount(account);
		// A null result is not stored, so an unknown account reaches the database on every call; a
		// found user lives for CACHE_MINUTES (30) unless removeCache deletes it first.
		if (user != null) {
			RedisUtil.redisTemplate.opsForValue().set(key, user, CACHE_MINUTES, TimeUnit.MINUTES);
		}
		return user;
	}

	/**
	 * 读取用户（不经缓存）
	 */
	public DefaultPartyUserPo getByAccount(String account) {
		// Bypasses Redis completely: it neither reads nor fills the cache.
		return PartyUserRepository.first(jdbcTemplate.query(PartyUserRepository.JOINED_SELECT + " WHERE U.ACCOUNT_ = ?", PartyUserRepository::map, account));
	}

	public void setSkipCache() {
		SKIP_CACHE.set(Boolean.TRUE);
	}

	public void removeSkipCache() {
		SKIP_CACHE.remove();
	}

	/**
	 * 删除缓存的用户记录
	 */
	public void removeCache(String account) {
		if (StringUtil.isBlank(account)) {
			return;
		}
		RedisUtil.redisTemplate.delete(appConfig.getRedisKey("user", account));
	}
}
