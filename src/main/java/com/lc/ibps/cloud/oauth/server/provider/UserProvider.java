/*
 * Implements the user endpoints on top of BaseLoginProvider: login checks credentials through the
 * inherited loginUser and parks a random login state in Redis keyed to the account, and captcha
 * stores a fresh code under the request id and returns the image. The two cache-clean endpoints
 * share clean, which first verifies the caller's token through ITokenService and then resolves the
 * user id to an account before running a cleaner. Exceptions do not escape; each endpoint folds
 * them into the APIResult state and cause.
 */
package com.lc.ibps.cloud.oauth.server.provider;

import cn.hutool.captcha.LineCaptcha;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.LoginVo;
import com.lc.ibps.cloud.oauth.exception.DisabledAccountException;
import com.lc.ibps.cloud.oauth.exception.ExcessiveAttemptsException;
import com.lc.ibps.cloud.oauth.exception.ExpiredAccountException;
import com.lc.ibps.cloud.oauth.exception.ExpiredCredentialsException;
import com.lc.ibps.cloud.oauth.exception.InactiveException;
import com.lc.ibps.cloud.oauth.exception.IncorrectCredentialsException;
import com.lc.ibps.cloud.oauth.exception.LockedAccountException;
import com.lc.ibps.cloud.oauth.exception.ManyIncorrectCredentialsException;
import com.lc.ibps.cloud.oauth.exception.UnknownAccountException;
import com.lc.ibps.cloud.oauth.server.util.SmsUtil;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.register.constants.RegDBConstants;
import com.lc.ibps.register.persistence.entity.RegDataPo;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 用户接口实现：登录状态、图形验证码、清除用户与令牌缓存
 */
@Service
public class UserProvider extends BaseLoginProvider implements IUserService {

	private final static Logger logger = LoggerFactory.getLogger(UserProvider.class);

	/**
	 * Injected through a setter rather than the constructor; only clean uses it, to verify the
	 * caller's token.
	 */
	private ITokenService tokenService;

	@Autowired
	public void setTokenService(ITokenService tokenService) {
		this.tokenService = tokenService;
	}

	@Override
	public APIResult<String> login(@RequestBody(required = true) LoginVo loginVo) {
		APIResult<String> result = new APIResult<>();
		try {
			// Any exception from loginUser skips creating the state and is mapped to a state code
			// by loginFailedState below.
			PartyUserPo user = loginUser(loginVo);

			// 登录状态 -> 账号，授权码申请和密码模式凭它换取令牌
			String state = uuid();
			// The key expires after tokenConfig's acexpires seconds, so a state not exchanged
			// within that time is gone; the stored value is the account, not the user id.
			RedisUtil.redisTemplateString.opsForValue().set(appConfig.getRedisKey("login.state", state), user.getAccount(),
					tokenConfig.getAcexpires(), TimeUnit.SECONDS);
			result.setData(state);
		} catch (Exception e) {
			// The state comes from the exception type, so a client can tell a wrong password from
			// a locked account; cause carries the analysed message.
			result.setState(loginFailedState(e));
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("login failed:", e);
		}
		return result;
	}

	/**
	 * 登录失败的状态，与申请令牌时的一致
	 */
	private int loginFailedState(Exception e) {
		// The shown exception types extend BaseException, so the general BaseException branch must
		// stay last or it would take them first; for example IncorrectCredentialsException gives
		// ILLEGAL_ACCOUNT_PASSWORD, a plain BaseException keeps its own state, and anything else
		// becomes ILLEGAL_LOGIN.
		if (e instanceof UnknownAccountException) {
			// With registration enabled, the unknown-account code tells the client to register
			// first.
			return RegDBConstants.REGISTER_ENABLED ? StateEnum.ILLEGAL_ACCOUNT_UNKOWN_REGISTER_FIRST.getCode() : StateEnum.ILLEGAL_ACCOUNT_UNKOWN.getCode();
		} else if (e instanceof InactiveException) {
			return StateEnum.ILLEGAL_ACCOUNT_INACTIVE.getCode();
		} else if (e instanceof ExpiredAccountException) {
			return StateEnum.ILLEGAL_ACCOUNT_EXPIRED.getCode();
		} else if (e instanceof ExpiredCredentialsException) {
			return StateEnum.ILLEGAL_ACCOUNT_EXPIRED_CREDENTIALS.getCode();
		} else if (e instanceof DisabledAccountException) {
			return StateEnum.ILLEGAL_ACCOUNT_DISABLED.getCode();
		} else if (e instanceof IncorrectCredentialsException) {
			return StateEnum.ILLEGAL_ACCOUNT_PASSWORD.getCode();
		} else if (e instanceof ManyIncorrectCredentialsException) {
			return StateEnum.ILLEGAL_ACCOUNT_PASSWORD_REQUEST_VALIDCODE.getCode();
		} else if (e instanceof ExcessiveAttemptsException || e instanceof LockedAccountException) {
			return StateEnum.ILLEGAL_ACCOUNT_LOCKED.getCode();
		} else if (e instanceof BaseException) {
			return ((BaseException) e).getState();
		}
		return StateEnum.ILLEGAL_LOGIN.getCode();
	}

	@Override
	public APIResult<String> captcha(@RequestParam(name = "requestId", required = true) String requestId) {
		APIResult<String> result = new APIResult<>();
		try {
			// A 120 by 40 pixel image crossed by lines; its code text is what the client must type
			// back.
			LineCaptcha lineCaptcha = cn.hutool.captcha.CaptchaUtil.createLineCaptcha(120, 40);
			// The code is stored under the caller's requestId for SmsUtil.EXPIRED minutes, so the
			// answer must come with the same requestId; a second call with that id overwrites the
			// earlier code.
			RedisUtil.redisTemplateString.opsForValue().set(appConfig.getRedisKey("captcha", requestId), lineCaptcha.getCode(),
					SmsUtil.EXPIRED, TimeUnit.MINUTES);
			// Returned as a data URL so a browser can use it directly as an image source.
			result.setData("data:image/png;base64," + lineCaptcha.getImageBase64());
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_SYSTEM_AUTH.getCode(), StateEnum.ERROR_SYSTEM_AUTH.getText(), e);
		}
		return result;
	}

	@Override
	public APIResult<Void> cleanUserCache(@RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
			@RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
			@RequestParam(name = "userId", required = true) String userId) {
		// Evicts the cached party user held under the account.
		return clean(accessToken, accessTokenNomal, userId, account -> defaultPartyUserRepository.removeCache(account));
	}

	@Override
	public APIResult<Void> cleanTokenCache(@RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
			@RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
			@RequestParam(name = "userId", required = true) String userId) {
		// Clears the cached token keys under the Redis key built from the name key and the
		// account.
		return clean(accessToken, accessTokenNomal, userId, account -> cleanCacheKeys(appConfig.getRedisKey("key", account)));
	}

	/**
	 * 校验调用者的令牌（同令牌列表），再对用户的账号执行清除
	 *
	 * @param accessToken 令牌（X-Authorization-access_token）
	 * @param accessTokenNomal 令牌（X-Authorization-access-token）
	 * @param userId 用户ID或注册资料ID
	 * @param cleaner 按账号清除
	 * @return 结果
	 */
	private APIResult<Void> clean(String accessToken, String accessTokenNomal, String userId, Consumer<String> cleaner) {
		APIResult<Void> result = new APIResult<>();
		try {
			// The underscore header wins when it is non-blank; otherwise the hyphenated header is
			// passed on, even if it is null as well.
			APIResult<String> tokenResult = tokenService.verify(StringUtil.isNotBlank(accessToken) ? accessToken : accessTokenNomal);
			if (!tokenResult.isSuccess()) {
				// On a failed check the verification's state is copied and the cause is looked up
				// as an i18n message whose key is built from the prefix state. and that code.
				result.setState(tokenResult.getState());
				result.setCause(I18nUtil.getMessage(StringUtil.build("state.", tokenResult.getState())));
				return result;
			}

			String account = getAccount(userId);
			// A blank account means neither a party user nor a registration has this id; the
			// result is then returned without an error state and nothing is cleaned.
			if (StringUtil.isNotBlank(account)) {
				cleaner.accept(account);
			} else if (logger.isDebugEnabled()) {
				logger.debug("user {} not found, nothing to clean.", userId);
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_SYSTEM_AUTH.getCode(), StateEnum.ERROR_SYSTEM_AUTH.getText(), e);
		}
		return result;
	}

	/**
	 * 用户的账号：平台用户的账号，或注册资料的手机号；都没有时为null
	 */
	private String getAccount(String userId) {
		// A blank id is answered with null without touching either repository.
		if (StringUtil.isBlank(userId)) {
			return null;
		}
		// Party users are checked first; only when none has this id is the registration record
		// tried, and its mobile number serves as the account.
		PartyUserPo user = partyUserRepository.get(userId);
		if (user != null) {
			return user.getAccount();
		}
		RegDataPo regDataPo = regDataRepository.get(userId);
		return regDataPo != null ? regDataPo.getMobile() : null;
	}
}
