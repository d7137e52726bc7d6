/*
 * Validates OAuth clients and user credentials for the token providers built on it. Client checks
 * start from a cached lookup by client id, can also compare the secret, expiry and approval
 * status, and then test the requested scope or grant type against the client's stored text; each
 * failure throws instead of returning. Password checks apply the tenant's security policy and
 * compare the encrypted password. Failed attempts are counted in Redis keys that expire at the
 * next midnight; past a threshold they set a per-IP captcha flag and finally hand the account to
 * an asynchronous lock task. Collaborators arrive through setter injection and are shared with
 * subclasses.
 */
package com.lc.ibps.cloud.oauth.server.provider;

import cn.hutool.core.date.DateTime;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.exception.PermissionNoExistException;
import com.lc.ibps.auth.constants.ClientStatus;
import com.lc.ibps.auth.constants.GrantType;
import com.lc.ibps.auth.constants.Scope;
import com.lc.ibps.auth.persistence.entity.AuthClientPo;
import com.lc.ibps.auth.repository.AuthClientRepository;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.time.DateUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.disruptor.engine.DisruptorEngine;
import com.lc.ibps.base.disruptor.model.DisruptorModel;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.RequestContext;
import com.lc.ibps.cloud.config.SecrectConfig;
import com.lc.ibps.cloud.oauth.exception.ExcessiveAttemptsException;
import com.lc.ibps.cloud.oauth.exception.ExpiredCredentialsException;
import com.lc.ibps.cloud.oauth.exception.ExpiredSecretException;
import com.lc.ibps.cloud.oauth.exception.IncorrectCredentialsException;
import com.lc.ibps.cloud.oauth.exception.LengthCredentialsException;
import com.lc.ibps.cloud.oauth.exception.ManyIncorrectCredentialsException;
import com.lc.ibps.cloud.oauth.exception.NopassException;
import com.lc.ibps.cloud.oauth.exception.PenddingException;
import com.lc.ibps.cloud.oauth.server.config.UserConfig;
import com.lc.ibps.cloud.oauth.server.config.UserLimitConfig;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.redis.config.AppConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.org.auth.persistence.entity.UserSecurityPo;
import com.lc.ibps.org.auth.repository.UserSecurityRepository;
import com.lc.ibps.org.party.domain.PartyEmployee;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

import java.util.Date;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;

public class BaseValidateProvider extends GenericProvider{

	private static final Logger logger = LoggerFactory.getLogger(BaseValidateProvider.class);

	protected AppConfig appConfig;
	protected UserConfig userConfig;
	protected SecrectConfig secrectConfig;
	protected UserLimitConfig userLimitConfig;

	/**
	 * Used only by the lock and unlock paths; lockUser calls it from a task published to the
	 * disruptor engine.
	 */
	private PartyEmployee partyEmployee;

	protected AuthClientRepository authClientRepository;
	protected UserSecurityRepository userSecurityRepository;

	@Autowired
	public void setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
	}
	@Autowired
	public void setSecrectConfig(SecrectConfig secrectConfig) {
		this.secrectConfig = secrectConfig;
	}
	@Autowired
	public void setUserConfig(UserConfig userConfig) {
		this.userConfig = userConfig;
	}
	@Autowired
	public void setUserLimitConfig(UserLimitConfig userLimitConfig) {
		this.userLimitConfig = userLimitConfig;
	}

	@Autowired
	public void setPartyEmployee(PartyEmployee partyEmployee) {
		this.partyEmployee = partyEmployee;
	}

	@Autowired
	public void setAuthClientRepository(AuthClientRepository authClientRepository) {
		this.authClientRepository = authClientRepository;
	}
	@Autowired
	public void setUserSecurityRepository(UserSecurityRepository userSecurityRepository) {
		this.userSecurityRepository = userSecurityRepository;
	}
	
	/**
	 * 认证入口，只需要校验 clientId
	 * 
	 * @param clientId
	 */
	protected AuthClientPo validate(String clientId) {
		// Returns the client or throws, so callers never receive an empty client and the other
		// validate overloads can use the result directly.
		AuthClientPo client = authClientRepository.getByClientId4Cache(clientId);
		if (BeanUtils.isEmpty(client)) {
			throw new PermissionNoExistException(StateEnum.NO_EXIST_PERMISSION.getText());
		}
		return client;
	}

	/**
	 * 认证入口，需要校验 clientId 和 scope
	 * 
	 * @param clientId
	 * @param scope
	 * @return
	 */
	protected AuthClientPo validateScope(String clientId, String scope) {
		AuthClientPo client = validate(clientId);
		validateScope(scope, client);
		return client;
	}

	/**
	 * 认证入口，需要校验 clientId 和 grantType
	 * 
	 * @param clientId
	 * @param grantType
	 * @return
	 */
	protected AuthClientPo validateGrantType(String clientId, String grantType) {
		AuthClientPo client = validate(clientId);
		validateGrantType(grantType, client);
		return client;
	}

	/**
	 * 认证入口
	 * 
	 * @param clientId
	 * @param clientSecret
	 */
	protected AuthClientPo validate(String clientId, String clientSecret) {
		AuthClientPo client = validate(clientId);
		// An exact, case-sensitive comparison with the stored secret, made before expiry or status
		// are looked at.
		if (!client.getClientSecret().equals(clientSecret)) {
			throw new BaseException(StateEnum.ILLEGAL_KEY.getCode(), StateEnum.ILLEGAL_KEY.getText());
		}
		// 是否过期
		if (DateUtil.compare(client.getExpireTime(), new Date())) {
			// Expiry is decided by DateUtil.compare on the stored expire time and the current
			// time; a true result rejects the client before its status is read.
			throw new BaseException(StateEnum.ILLEGAL_PERMISSION_EXPIRED.getCode(), StateEnum.ILLEGAL_PERMISSION_EXPIRED.getText());
		}

		// 是否为空
		if (StringUtil.isBlank(client.getStatus())) {
			// A blank status is rejected outright, so the status tests below always see text.
			throw new BaseException(StateEnum.ILLEGAL_PERMISSION_ACCESS_AUTHORIZATION_STATUS_VALUE_EMPTY.getCode(),
					StateEnum.ILLEGAL_PERMISSION_ACCESS_AUTHORIZATION_STATUS_VALUE_EMPTY.getText());
		}

		// 审批中、未通过
		if (ClientStatus.PEDDING.getValue().equalsIgnoreCase(client.getStatus())) {
			// Statuses are matched case-insensitively; any status other than pending, not-passed
			// or expired falls through and the client is accepted.
			throw new PenddingException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.validate.ex.pending"));
		} else if (ClientStatus.NOPASS.getValue().equalsIgnoreCase(client.getStatus())) {
			throw new NopassException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.validate.ex.nopass"));
		} else if (ClientStatus.EXPIRED.getValue().equalsIgnoreCase(client.getStatus())) {
			throw new ExpiredSecretException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.validate.ex.expired"));
		}

		return client;
	}

	/**
	 * 认证入口，需要校验 clientId、clientSecret和scope
	 * 
	 * @param clientId
	 * @param clientSecret
	 * @param scope
	 * @return
	 */
	protected AuthClientPo validateScope(String clientId, String clientSecret, String scope) {
		AuthClientPo client = validate(clientId, clientSecret);
		validateScope(scope, client);
		return client;
	}

	/**
	 * 验证 scope
	 * 
	 * @param scope
	 * @param client
	 */
	private void validateScope(String scope, AuthClientPo client) {
		// 域存不存在
		if (!Scope.isValid(scope)) {
			// The scope must first be a known Scope value before it is checked against this
			// client.
			throw new BaseException(StateEnum.ILLEGAL_PERMISSION_SCOPE_NOT_EXIST.getCode(), StateEnum.ILLEGAL_PERMISSION_SCOPE_NOT_EXIST.getText());
		}

		// 域支不支持
		if (StringUtil.isBlank(client.getScope())) {
			throw new BaseException(StateEnum.ILLEGAL_PERMISSION_SCOPE_NOT_SUPPORT.getCode(), String.format(StateEnum.ILLEGAL_PERMISSION_SCOPE_NOT_SUPPORT.getText(), scope), scope);
		}
		// Membership is tested with String.contains on the client's stored scope text, so a stored
		// value listing several scopes accepts any one of them.
		if (!client.getScope().contains(scope)) {
			throw new BaseException(StateEnum.ILLEGAL_PERMISSION_SCOPE_NOT_SUPPORT.getCode(), String.format(StateEnum.ILLEGAL_PERMISSION_SCOPE_NOT_SUPPORT.getText(), scope), scope);
		}

	}

	/**
	 * 认证入口，需要校验 clientId、clientSecret和grantType
	 * 
	 * @param clientId
	 * @param clientSecret
	 * @param grantType
	 * @return
	 */
	protected AuthClientPo validateGrantType(String clientId, String clientSecret, String grantType) {
		AuthClientPo client = validate(clientId, clientSecret);
		validateGrantType(grantType, client);
		return client;
	}

	/**
	 * 验证 grantType
	 * 
	 * @param grantType
	 * @param client
	 */
	private void validateGrantType(String grantType, AuthClientPo client) {
		// 授权模式存不存在
		if (!GrantType.isValid(grantType)) {
			throw new BaseException(StateEnum.ILLEGAL_PERMISSION_AUTHORIZATION_MODEL_NOT_EXIST.getCode(), StateEnum.ILLEGAL_PERMISSION_AUTHORIZATION_MODEL_NOT_EXIST.getText());
		}
		// 授权模式支不支持
		if (StringUtil.isBlank(client.getGrantTypes())) {
			throw new BaseException(StateEnum.ILLEGAL_PERMISSION_AUTHORIZATION_MODEL_NOT_SUPPORT.getCode(),
					String.format(StateEnum.ILLEGAL_PERMISSION_AUTHORIZATION_MODEL_NOT_SUPPORT.getText(), grantType), grantType);
		}
		// Same two-step rule as scope: a known GrantType first, then String.contains on the
		// client's grant-type text.
		if (!client.getGrantTypes().contains(grantType)) {
			throw new BaseException(StateEnum.ILLEGAL_PERMISSION_AUTHORIZATION_MODEL_NOT_SUPPORT.getCode(),
					String.format(StateEnum.ILLEGAL_PERMISSION_AUTHORIZATION_MODEL_NOT_SUPPORT.getText(), grantType), grantType);
		}
	}

	protected void userSecurityVerify(PartyUserPo user, String password) {
		// The policy is looked up by the user's tenant; if none is configured, no length or age
		// rule applies.
		UserSecurityPo userSecurityPo = userSecurityRepository.getDefaultUserSecurity(user.getTenantId());
		if (BeanUtils.isEmpty(userSecurityPo)) {
			return;
		}
		// 最小密码长度
		int minLength = userSecurityPo.getMinLength();
		// 最大密码长度
		int maxLength = userSecurityPo.getMaxLength();
		int passwordLength = password.length();
		// The length bounds are inclusive: with min 6 and max 20, lengths 6 and 20 pass, while 5
		// or 21 throw.
		if (passwordLength < minLength || passwordLength > maxLength) {
			throw new LengthCredentialsException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.lengthNotMatchPassword.ex"), user.getId(), user.getTenantId());
		}
		int limit = userSecurityPo.getTimeLimit();
		Date createTime = user.getCreateTime();
		Date updateTime = user.getUpdateTime();
		// Password age counts from the last update, else from creation, else from now. With a
		// 90-day limit and an update date, the expiry is that date plus 90 days, and the user is
		// rejected when DateUtil.compare on that expiry and the current time returns true.
		Date time = BeanUtils.isEmpty(updateTime) ? createTime : updateTime;
		time = BeanUtils.isEmpty(time) ? new Date() : time;
		Date exprieTime = DateUtil.addDays(time, limit);
		Date currentTime = new Date();
		boolean flag = DateUtil.compare(exprieTime, currentTime);
		if (flag) {
			throw new ExpiredCredentialsException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.expiredPassword.ex"), user.getId(), user.getTenantId());
		}
	}

	/**
	 * 密码匹配
	 * 
	 * @param account
	 * @param password
	 * @param user
	 */
	protected String matchPassword(String account, String password, PartyUserPo user) {
		// Stays empty when the request-secret path is taken, so callers get the second element of
		// the encrypt pair only after a real comparison. The no-login check below runs before
		// either path.
		String originPwd = "";
		// 验证用户是否禁止登录
		userLimitConfig.verifyNoLogin(account);

		// 来自应用服务器有一密钥，健全最小化如果值匹配则可以不走帐号与密码判断
		if (secrectConfig.getRequestSecretValue().equals(password)) {
			// A password equal to the configured request secret value skips the comparison and all
			// retry bookkeeping.
			if (logger.isDebugEnabled()) {
				logger.debug("Login from other sysytem.");
			}
		} // 账号密码验证
		else {
			// encryptPassword yields the form compared with the stored password and, as its second
			// element, the value this method returns.
			Pair<String, String> pwdPair = userConfig.encryptPassword(password);

			password = pwdPair.getFirst();
			originPwd = pwdPair.getSecond();
			if (!user.getPassword().equals(password)) {
				if (logger.isWarnEnabled()) {
					logger.warn("account {} input password incorrect.", account);
				}

				String key = appConfig.getRedisKey("login.retry", account);
				// The per-account counter is incremented atomically in Redis; the first failure
				// creates it with value 1.
				int realRetry = RedisUtil.redisTemplateInteger.opsForValue().increment(key).intValue();
				int validRetry = userConfig.getCaptcha().getRetry();
				int lockRetry = userLimitConfig.getRetry();

				// Each failure moves the counter's expiry to the next midnight, so failures add up
				// within one day and reset when it ends.
				Date unlockTime = getTomorrowDate();
				RedisUtil.redisTemplateInteger.expireAt(key, unlockTime);

				// Worked case with a captcha retry of 3 and a lock retry of 5, when limiting is
				// enabled. Failures 1 and 2 throw with 4 and 3 attempts left. Failure 3 also sets
				// the captcha flag and reports 2 left, failure 4 reports 1 left, and failure 5
				// locks the user.
				if (realRetry >= lockRetry) {
					if (userLimitConfig.isEnabled()) {
						// Locking is queued, not done here; the exception is thrown right after
						// publishing.
						lockUser(user);
						throw new ExcessiveAttemptsException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.matchPassword.ex.locked"));
					} else {
						// With limiting disabled, reaching the lock threshold only produces the
						// generic incorrect-password error, and the counter keeps rising.
						throw new IncorrectCredentialsException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.matchPassword.ex.incorrect.default"));
					}
				} else {
					if (realRetry >= validRetry) {
						// The captcha flag is keyed by client IP rather than by account, so it
						// applies to any login from that address until the next midnight.
						String captchaKey = appConfig.getRedisKey("login.captcha", RequestUtil.getIpAddr(RequestContext.getHttpServletRequest()));
						RedisUtil.redisTemplateString.opsForValue().set(captchaKey, "Y");

						Date expireTime = getTomorrowDate();
						RedisUtil.redisTemplateString.expireAt(captchaKey, expireTime);

						if (logger.isWarnEnabled()) {
							logger.warn(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.matchPassword.ex.captcha", account));
						}
						if (userLimitConfig.isEnabled()) {
							throw new ManyIncorrectCredentialsException(
									I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.matchPassword.ex.incorrect", lockRetry - realRetry, lockRetry));
						} else {
							throw new ManyIncorrectCredentialsException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.matchPassword.ex.incorrect.default"));
						}
					}
					if (userLimitConfig.isEnabled()) {
						throw new ManyIncorrectCredentialsException(
								I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.matchPassword.ex.incorrect", lockRetry - realRetry, lockRetry));
					}
					throw new ManyIncorrectCredentialsException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.matchPassword.ex.incorrect.default"));
				}
			}
			// 登录成功之后是否重置重试次数
			else {
				// On success, the account counter and this IP's captcha flag are cleared only when
				// the captcha config asks for it; otherwise they stay until their midnight expiry.
				if (userConfig.getCaptcha().isAfterSuccessResetRetry()) {
					String key = appConfig.getRedisKey("login.retry", account);
					RedisUtil.redisTemplateInteger.delete(key);
					String captchaKey = appConfig.getRedisKey("login.captcha", RequestUtil.getIpAddr(RequestContext.getHttpServletRequest()));
					RedisUtil.redisTemplateString.delete(captchaKey);
				}
			}
		}
		return originPwd;
	}

	/**
	 * 用户锁定
	 * 
	 * @param user
	 */
	protected void lockUser(PartyUserPo user) {
		DisruptorModel<PartyUserPo> model = new DisruptorModel<>();
		// Runs later on a disruptor worker thread; an empty user makes it a no-op.
		Function<PartyUserPo, Void> execution = (vo) -> {
			// 无需执行
			if (BeanUtils.isEmpty(vo)) {
				return null;
			}

			if (TenantUtil.isTenantEnabled()) {
				String tenantId = vo.getTenantId();
				try {
					// The user's tenant is set for the lock call and cleared in finally, so the
					// worker thread does not carry it into later events.
					TenantContext.setTenantId(tenantId);

					// Lock mode and duration both come from the user-limit config; the same time
					// value drives getExpriedDate.
					partyEmployee.lockByAccount(vo.getAccount(), userLimitConfig.getMode(), userLimitConfig.getTime());
				} catch (Exception e) {
					throw e;
				} finally {
					TenantContext.clear();
				}

			} else {
				partyEmployee.lockByAccount(vo.getAccount(), userLimitConfig.getMode(), userLimitConfig.getTime());
			}

			return null;
		};
		// The caller's MDC log context travels with the event, so the worker's log lines keep it.
		model.setContext(LogUtil.getMDC());
		model.setExecution(execution);
		model.setExecutionInput(user);
		// The engine is fetched from the application context on each call instead of being
		// injected.
		DisruptorEngine disruptorEngine = AppUtil.getBean(DisruptorEngine.class);

		disruptorEngine.publishEvent(model);
	}

	/**
	 * 用户解锁
	 * 
	 * @param account
	 */
	protected void unlockByAccount(String account) {
		// A direct, synchronous call, unlike the queued lockUser.
		partyEmployee.unlockByAccount(account);
	}

	/**
	 * 获取明天凌晨时间
	 * 
	 * @return
	 */
	private Date getTomorrowDate() {
		// For example, a call at 15:20 returns 00:00:00.000 of the following day.
		Date date = new Date();
		date = DateUtil.addDays(date, 1);
		date = DateUtil.setHours(date, 0);
		date = DateUtil.setMinutes(date, 0);
		date = DateUtil.setSeconds(date, 0);
		date = DateUtil.setMilliseconds(date, 0);

		return date;
	}
	
	/**
	 * 获取过期时间
	 * @return
	 */
	protected Date getExpriedDate() {
		// The current time plus the user-limit time taken as minutes; for example, a time of 30 at
		// 10:00 gives 10:30.
		DateTime dt = cn.hutool.core.date.DateUtil.offsetMinute(new Date(), userLimitConfig.getTime());
		return dt.toJdkDate();
	}
}
