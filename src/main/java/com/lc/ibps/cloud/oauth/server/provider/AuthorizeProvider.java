/*
 * Issues the short-lived codes used in an authorization-code flow and keeps each one in Redis
 * under a key built by appConfig. authorize exchanges a login-state entry for an authorization
 * code bound to a client id and account. apply3rd checks the Referer against the client's
 * registered URI and issues a check code bound to the client id and redirect URI.
 * loginStateApply3rd requires such a check code before handing the credentials to userService.
 * Each method reports failure through the APIResult state and cause rather than by throwing, and
 * every stored code expires after tokenConfig's acexpires seconds.
 */
package com.lc.ibps.cloud.oauth.server.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.auth.constants.GrantType;
import com.lc.ibps.auth.constants.Scope;
import com.lc.ibps.auth.persistence.entity.AuthClientPo;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.string.StringValidator;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.AuthorizeCheckVo;
import com.lc.ibps.cloud.oauth.entity.AuthorizeVo;
import com.lc.ibps.cloud.oauth.entity.LoginVo;
import com.lc.ibps.cloud.oauth.server.context.InnerContextUtil;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.common.log.persistence.entity.LogPo;
import com.lc.ibps.common.utils.LogUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * OAuth授权相关的接口实现类
 *
 */
@Api(tags = "授权中心", value = "授权")
@Service
public class AuthorizeProvider extends BaseTokenProvider implements IAuthorizeService {

	private final static Logger logger = LoggerFactory.getLogger(AuthorizeProvider.class);

	/**
	 * Defaults to false; when it is true, client ids arrive encrypted and are decrypted before any
	 * lookup or comparison.
	 */
	@Value("${user.client-encrypt.encrypt:false}")
	private boolean encryptEnabled;
	/**
	 * Used only by loginStateApply3rd to check the account and password.
	 */
	private IUserService userService;

	@Autowired
	public void setUserService(IUserService userService) {
		this.userService = userService;
	}

	@Override
	@ApiOperation(value = "申请授权", notes = "传入授权AppKey，申请授权")
	public APIResult<String> authorize(@ApiParam(name = "authorizeVo", value = "授权码请求对象", required = true) @RequestBody(required = true) AuthorizeVo authorizeVo) {
		if (logger.isDebugEnabled()) {
			logger.debug("request authorize");
		}
		APIResult<String> result = new APIResult<>();
		String clientId = authorizeVo.getClient_id();

		// Decryption runs outside the try, so anything it throws is not turned into a result
		// state.
		if (encryptEnabled) {
			clientId = EncryptUtil.decrypt(clientId);
		}
		String loginState = authorizeVo.getLogin_state();
		String state = authorizeVo.getState();

		// The state variable is added before the try, so the caller gets it back on both the
		// success and the failure path.
		result.addVariable("state", state);

		try {
			// 判断授权方式是否符合
			validateScope(clientId, Scope.SSO.getValue());
			// 判断授权类型是否符合
			validateGrantType(clientId, GrantType.CODE.getValue());

			// 校验登录状态
			String lskey = appConfig.getRedisKey("login.state", loginState);
			Boolean hasLsKey = RedisUtil.redisTemplateString.hasKey(lskey);
			// hasKey can return null; mapping null to false keeps the unboxing in the check below
			// from throwing.
			hasLsKey = Optional.ofNullable(hasLsKey).orElse(false);
			if (!hasLsKey) {
				result.setState(StateEnum.ILLEGAL_LOGIN_STATE.getCode());
				throw new BaseException(StateEnum.ILLEGAL_LOGIN_STATE.getCode(), StateEnum.ILLEGAL_LOGIN_STATE.getText());
			}

			// The key can expire between hasKey and get, so a blank value is rejected with the
			// same state as a missing key.
			String username = RedisUtil.redisTemplateString.opsForValue().get(lskey);
			if (StringUtil.isBlank(username)) {
				result.setState(StateEnum.ILLEGAL_LOGIN_STATE.getCode());
				throw new BaseException(StateEnum.ILLEGAL_LOGIN_STATE.getCode(), StateEnum.ILLEGAL_LOGIN_STATE.getText());
			}

			// Data is set before the Redis writes, so if a later write throws, the result still
			// carries the code while its state marks failure; callers must check the state.
			String code = uuid();
			result.setData(code);

			// Deleting the login-state key makes it single-use: a second call with the same
			// login_state fails at the hasKey check.
			RedisUtil.redisTemplateString.delete(lskey);

			String key = appConfig.getRedisKey("authorize.code", code);

			RedisUtil.redisTemplate.opsForHash().put(key, "client.id", clientId);
			// The account stored is the one InnerContextUtil resolves from the cached username,
			// not the cached string itself.
			RedisUtil.redisTemplate.opsForHash().put(key, "user.name", InnerContextUtil.getByAccount(new LoginVo(username, null, null, null), true).getAccount());

			// Expiry is applied after both fields are written, so the whole hash lives acexpires
			// seconds.
			RedisUtil.redisTemplate.expire(key, tokenConfig.getAcexpires().intValue(), TimeUnit.SECONDS);

		} catch (Exception e) {
			// The checks above set a specific state before they throw, so only exceptions raised
			// while the state is still SUCCESS are mapped to ILLEGAL_CLIENT_ID_SECRET.
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
			}

			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("authorize failed:", e);
		}

		return result;
	}

	@Override
	@ApiOperation(value = "第三方申请授权", notes = "传入授权AppKey，redirect_uri申请授权")
	public APIResult<String> apply3rd(
			@ApiParam(name = "Referer", value = "请求头地址", required = true) @RequestHeader(value = "Referer", required = true) String referer,
			@ApiParam(name = "clientId", value = "第三方平台标识", required = true) @RequestParam(required = true) String client_id,
			@ApiParam(name = "redirectUri", value = "回调地址", required = true) @RequestParam(required = true) String redirect_uri) {

		if (logger.isDebugEnabled()) {
			logger.debug("third-party platform request checkCode");
		}

		APIResult<String> result = new APIResult<>();
		String clientId = client_id;
		//去头部数据
		String refererUrl = referer.substring(0, referer.length() - 1).replaceFirst("^(https://)?(http://)?(www\\.)?", "");
		if (encryptEnabled) {
			clientId = EncryptUtil.decrypt(client_id);
		}

		try {

			// 判断认证数据是否正确
			if (StringUtil.isBlank(clientId)) {
				throw new BaseException(StateEnum.ILLEGAL_AUTH_CLIENT_ID_NULL.getCode(), StateEnum.ILLEGAL_AUTH_CLIENT_ID_NULL.getText());
			}
			AuthClientPo authClientPo = authClientRepository.getByClientId4Cache(clientId);

			if (BeanUtils.isEmpty(authClientPo)) {
				throw new BaseException(StateEnum.ILLEGAL_AUTH_PLATFORM_NULL.getCode(), StateEnum.ILLEGAL_AUTH_PLATFORM_NULL.getText());
			}
			//去头部数据 对比
			if (!refererUrl.equals(authClientPo.getClientUri())  //判断域名是否与平台登记的地址一致
					|| StringValidator.isIp(refererUrl)            //判断refererUrl不是ip格式
					|| !refererUrl.equals(redirect_uri)) {        //判断refererUrl域名和参数中回调地址是否一致
				throw new BaseException(StateEnum.ILLEGAL_AUTH_REDIRECT_URI.getCode(), StateEnum.ILLEGAL_AUTH_REDIRECT_URI.getText());
			}

			String checkCode = uuid();
			result.setData(checkCode);

			String key = appConfig.getRedisKey("check.code", checkCode);

			// The check code hash records the client id and redirect URI that loginStateApply3rd
			// later compares against.
			RedisUtil.redisTemplate.opsForHash().put(key, "client.id", clientId);
			RedisUtil.redisTemplate.opsForHash().put(key, "redirect_uri", redirect_uri);

			RedisUtil.redisTemplate.expire(key, tokenConfig.getAcexpires().intValue(), TimeUnit.SECONDS);
		} catch (Exception e) {
			// This follows the same mapping as authorize: only failures that left the state at
			// SUCCESS become ILLEGAL_CLIENT_ID_SECRET.
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
			}

			result.setCause(ExceptionUtil.analysisCause(e));

			logger.error("third-party platform checkCode failed:", e);
		}

		return result;
	}

	@Override
	@ApiOperation(value = "第三方申请授权登录状态码", notes = "传入授权码，用户登录申请授权")
	public APIResult<String> loginStateApply3rd(@ApiParam(name = "authorizeCheckVo", value = "第三方平台授权构造对象", required = true) @RequestBody(required = true) AuthorizeCheckVo authorizeCheckVo) {

		if (logger.isDebugEnabled()) {
			logger.debug("third-party platform request login_state");
		}

		APIResult<String> result = new APIResult<>();

		// getLoginVo() is dereferenced before the try, so a request without a login object fails
		// outside the catch.
		String username = authorizeCheckVo.getLoginVo().getUsername();
		String responseType = authorizeCheckVo.getResponse_type();
		String clientId = authorizeCheckVo.getClient_id();
		String check_code = authorizeCheckVo.getCheck_code();
		String redirect_uri = authorizeCheckVo.getRedirect_uri();

		try {
			if (encryptEnabled) {
				clientId = EncryptUtil.decrypt(clientId);
			}

			// 验证是否为响应授权码类型
			if (!GrantType.CODE.getValue().equals(responseType)) {
				result.setState(StateEnum.ILLEGAL_TOKEN_TYPE_NOT_SUPPORT.getCode());
				throw new BaseException(StateEnum.ILLEGAL_TOKEN_TYPE_NOT_SUPPORT.getCode(), String.format(StateEnum.ILLEGAL_TOKEN_TYPE_NOT_SUPPORT.getText(), responseType));
			}

			// 判断认证数据是否正确
			if (StringUtil.isBlank(check_code) || StringUtil.isBlank(clientId) || StringUtil.isBlank(username)) {
				// The result state is PARAMETER_ERROR while the exception carries the NO_MATCH
				// code; the state set here is what the caller sees, because the catch only
				// replaces SUCCESS.
				result.setState(StateEnum.ILLEGAL_AUTH_AUTHORIZATION_PARAMETER_ERROR.getCode());
				throw new BaseException(StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getCode(), StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getText());
			}

			String cckey = appConfig.getRedisKey("check.code", check_code);
			// This reads from redisTemplate, the same template apply3rd wrote the check code hash
			// with.
			Boolean hasCckey = RedisUtil.redisTemplate.hasKey(cckey);

			hasCckey = Optional.ofNullable(hasCckey).orElse(false);

			if (!hasCckey) {
				result.setState(StateEnum.ILLEGAL_AUTH_CHECK_CODE_ERROR.getCode());
				throw new BaseException(StateEnum.ILLEGAL_AUTH_CHECK_CODE_ERROR.getCode(), StateEnum.ILLEGAL_AUTH_CHECK_CODE_ERROR.getText());
			}
			Object clientObject = RedisUtil.redisTemplate.opsForHash().get(cckey, "client.id");

			Object urlObject = RedisUtil.redisTemplate.opsForHash().get(cckey, "redirect_uri");

			// A missing redirect_uri field is compared as an empty string.
			urlObject = Optional.ofNullable(urlObject).orElse("");

			if (!urlObject.toString().equals(redirect_uri)) {
				result.setState(StateEnum.ILLEGAL_AUTH_CHECK_CODE_PARAMETER_ERROR.getCode());
				throw new BaseException(StateEnum.ILLEGAL_AUTH_CHECK_CODE_PARAMETER_ERROR.getCode(), StateEnum.ILLEGAL_AUTH_CHECK_CODE_PARAMETER_ERROR.getText());
			}

			// The client id comparison ignores case; a missing client.id field makes toString
			// throw, and the catch turns that into ILLEGAL_LOGIN.
			if (!clientId.equalsIgnoreCase(clientObject.toString())) {
				result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getCode());
				throw new BaseException(StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getCode(), StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getText());
			}

			// The check code is copied into the LoginVo so that userService.login receives it
			// together with the credentials.
			authorizeCheckVo.getLoginVo().setCheck_code(check_code);

			//校验账号密码，判断是否正常登录
			APIResult<String> userResult = userService.login(authorizeCheckVo.getLoginVo());
			// The login service's own state, data and cause are passed through unchanged.
			if (userResult.isSuccess()) {
				result.setState(StateEnum.SUCCESS.getCode());
				result.setData(userResult.getData());
			} else {
				result.setState(userResult.getState());
				result.setCause(userResult.getCause());
			}

		} catch (Exception e) {
			// Failures that set no state of their own become ILLEGAL_LOGIN, and every failure is
			// saved as a loginError log entry with the submitted username as creator.
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_LOGIN.getCode());
			}

			result.setCause(ExceptionUtil.analysisCause(e));
			LogPo logPo = LogUtils.create().request(this.getRequest()).type("loginError").op("access").createor(username).thr(e).build();
			LogUtils.saveLog(logPo);
			logger.error("third-party platform request login_state failed:", e);
		}

		return result;
	}
}
