/*
 * Checks a user's image captcha against the code stored in Redis under the request id. The code is
 * read and deleted in one pass, so it is consumed by the first check whether that check passes or
 * fails. Any failure ends in the same ILLEGAL_VALID_CODE exception.
 */
package com.lc.ibps.cloud.oauth.server.util;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.oauth.server.config.UserConfig;
import com.lc.ibps.cloud.redis.config.AppConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 图形验证码校验（验证码由 IUserService.captcha 按 requestId 存入 Redis）
 */
public class CaptchaUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(CaptchaUtil.class);

	private CaptchaUtil() {
	}

	/**
	 * 校验图形验证码（忽略大小写），校验后即删除，一个验证码只能用一次
	 *
	 * @param userConfig 用户配置
	 * @param appConfig 应用配置
	 * @param requestId 获取验证码时的请求ID
	 * @param username 登录账号
	 * @param captcha 用户输入的验证码
	 * @param captchaType 验证码类型，只有图形验证码一种
	 * @throws BaseException 验证码不存在、已过期或不一致
	 */
	public static void captcha(UserConfig userConfig, AppConfig appConfig, String requestId, String username, String captcha, String captchaType) {
		// Without a request id no key can be built, so a blank id is rejected at once.
		if (StringUtil.isBlank(requestId)) {
			throw new BaseException(StateEnum.ILLEGAL_VALID_CODE.getCode(), StateEnum.ILLEGAL_VALID_CODE.getText());
		}
		// The key is the configured prefix plus "captcha" plus the request id, for example
		// prefix:captcha:abc.
		String key = appConfig.getRedisKey("captcha", requestId);
		String code = RedisUtil.redisTemplateString.opsForValue().get(key);
		// The key is deleted before the comparison, so a wrong answer also uses up the code and
		// each new attempt needs a new captcha.
		RedisUtil.redisTemplateString.delete(key);
		// A missing or expired entry gives a blank code, and equalsIgnoreCase returns false for a
		// null input, so both cases fail here.
		if (StringUtil.isBlank(code) || !code.equalsIgnoreCase(captcha)) {
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn("account {} input captcha incorrect.", username);
			}
			throw new BaseException(StateEnum.ILLEGAL_VALID_CODE.getCode(), StateEnum.ILLEGAL_VALID_CODE.getText());
		}
	}
}
