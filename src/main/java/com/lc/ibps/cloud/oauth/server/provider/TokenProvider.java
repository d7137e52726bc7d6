/*
 * Issues, verifies, lists and revokes access tokens, and keeps each token's state in Redis.
 * accessToken picks one of four gen* methods by grant type. Each one mints a token and writes an
 * access-token hash, a "0" marker key and a refresh-token hash, then indexes them under the user
 * or client. verify reads those hashes back to resolve a token to its owner and checks the account
 * status. switchUser and exitSwitchUser let a super user trade a token for another account's and
 * later return through the stored primary refresh token.
 */
package com.lc.ibps.cloud.oauth.server.provider;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.date.SystemClock;
import cn.hutool.core.util.ZipUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.org.constant.UserStatus;
import com.lc.ibps.auth.constants.ApiGrantType;
import com.lc.ibps.auth.constants.GrantType;
import com.lc.ibps.auth.constants.Scope;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.exception.Assert;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.RequestContext;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.AccessTokenVo;
import com.lc.ibps.cloud.oauth.entity.ContextDTO;
import com.lc.ibps.cloud.oauth.entity.LoginVo;
import com.lc.ibps.cloud.oauth.entity.SwitchVo;
import com.lc.ibps.cloud.oauth.entity.TokenEntity;
import com.lc.ibps.cloud.oauth.entity.TokenParamVo;
import com.lc.ibps.cloud.oauth.entity.TokenVo;
import com.lc.ibps.cloud.oauth.exception.DisabledAccountException;
import com.lc.ibps.cloud.oauth.exception.ExcessiveAttemptsException;
import com.lc.ibps.cloud.oauth.exception.ExpiredAccountException;
import com.lc.ibps.cloud.oauth.exception.ExpiredCredentialsException;
import com.lc.ibps.cloud.oauth.exception.InactiveException;
import com.lc.ibps.cloud.oauth.exception.IncorrectCredentialsException;
import com.lc.ibps.cloud.oauth.exception.LockedAccountException;
import com.lc.ibps.cloud.oauth.exception.ManyIncorrectCredentialsException;
import com.lc.ibps.cloud.oauth.exception.UnknownAccountException;
import com.lc.ibps.cloud.oauth.server.context.InnerContextUtil;
import com.lc.ibps.cloud.oauth.server.event.SwitchUserEvent;
import com.lc.ibps.cloud.oauth.server.event.SwitchUserModel;
import com.lc.ibps.cloud.oauth.server.util.CaptchaUtil;
import com.lc.ibps.cloud.oauth.server.util.SmsUtil;
import com.lc.ibps.cloud.oauth.util.TokenUtil;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.register.constants.RegDBConstants;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.connection.DataType;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * TOKEN 提供者实现类
 *
 */
@Api(tags = "认证中心", value = "token")
@Service
public class TokenProvider extends BaseLoginProvider implements ITokenService {

    /* 是否加密 */
    @Value("${user.client-encrypt.encrypt:false}")
    private boolean encryptEnabled;
    /**
     * When false, singleEndedLogin always answers false and tagSavedToRedis writes nothing, so no
     * per-account single.type key is created or read and only the configured isSingle flags decide
     * between the clean and plain indexing paths.
     */
    @Value("${login.multiTerminal.enable:false}")
    private boolean multiTerminalLoginEnable;
    //是否返回用户上下文
    @Value("${user.context.default:false}")
    private boolean contextEnable;

    /**
     * Never throws to the caller. Every failure is caught below and turned into a state code plus
     * a cause. On success the state is left as it was, the issued TokenEntity becomes the data and
     * redirect_uri is echoed as a variable. The X-Authorization-single-tag header names the
     * terminal kind.
     */
    @ApiOperation(value = "申请access_token", notes = "传入授权AppKey，申请access_token")
    public APIResult<TokenEntity> accessToken(@ApiParam(name = "accessTokenVo", value = "访问令牌请求对象", required = true) @RequestBody(required = true) AccessTokenVo accessTokenVo
            , @RequestHeader(name = "X-Authorization-single-tag", required = false, defaultValue = "") String singleTag) {
        if (logger.isDebugEnabled()) {
            logger.debug("request access_token");
        }

        APIResult<TokenEntity> result = new APIResult<>();
        try {
            String grantType = accessTokenVo.getGrant_type();
            String clientId = accessTokenVo.getClient_id();
            String clientSecret = accessTokenVo.getClient_secret();

            // With client encryption on, the id and secret arrive encrypted and are decrypted
            // here, so every later comparison with values stored in Redis and the scope and grant
            // checks see plain values; username and password pass through unchanged.
            if (encryptEnabled) {
                clientId = EncryptUtil.decrypt(clientId);
                clientSecret = EncryptUtil.decrypt(clientSecret);
            }

            String username = accessTokenVo.getUsername();
            String password = accessTokenVo.getPassword();
            String captcha = accessTokenVo.getCaptcha();
            String phoneCaptcha = accessTokenVo.getPhoneCaptcha();
            String loginState = accessTokenVo.getLoginState();
            String requestId = accessTokenVo.getRequestId();
            String captchaType = accessTokenVo.getCaptchaType();
            String refreshToken = accessTokenVo.getRefresh_token();
            String authorizeCode = accessTokenVo.getAuthorize_code();
            String redirectUri = accessTokenVo.getRedirect_uri();

            /* 处理单双端问题 */
            singleTag = obtainSingleType(singleTag, result);

            TokenEntity token = new TokenEntity();
            if (logger.isDebugEnabled()) {
                logger.debug("grant type is {}", grantType);
            }
            // Grant types match case-insensitively, so "Password_Credentials" picks the password
            // branch. Each branch fills the shared token and result objects and signals failure by
            // throwing, not by returning a status.
            if ("authorization_code".equalsIgnoreCase(grantType)) {
                genTokenByAuthorizationCode(clientId, clientSecret, authorizeCode, result, token, singleTag);
            } else if ("password_credentials".equalsIgnoreCase(grantType)) {
                genTokenByPasswordCredentials(clientId, clientSecret, username, password, captcha, phoneCaptcha, loginState, requestId, captchaType, result, token, singleTag);
            } else if ("client_credentials".equalsIgnoreCase(grantType)) {
                genTokenByClientCredentials(clientId, clientSecret, result, token, singleTag);
            } else if ("refresh_token".equalsIgnoreCase(grantType)) {
                // Username and password are forwarded because, under complex validation, a
                // password-grant refresh must repeat them and they must match the stored record.
                genTokenByRefreshToken(username, password, clientId, clientSecret, refreshToken, result, token, singleTag);
            } else {
                // The state is set before the throw so the generic catch keeps ILLEGAL_GRANT_TYPE
                // instead of falling back to ILLEGAL_REQUEST.
                result.setState(StateEnum.ILLEGAL_GRANT_TYPE.getCode());
                throw new BaseException(StateEnum.ILLEGAL_GRANT_TYPE.getCode(), StateEnum.ILLEGAL_GRANT_TYPE.getText());
            }

            result.setData(token);
            result.addVariable("redirect_uri", redirectUri);

        } catch (UnknownAccountException e) {
            // Every catch writes its own state only while the state is still SUCCESS, so a more
            // precise code set just before a throw wins. Example: a blank client secret in the
            // password grant sets ILLEGAL_CLIENT_ID_SECRET and throws a BaseException carrying the
            // NO_COMPLETE code. The generic catch then sees a non-success state, keeps
            // ILLEGAL_CLIENT_ID_SECRET and only records the cause.
            if (StateEnum.SUCCESS.getCode() == result.getState() && RegDBConstants.REGISTER_ENABLED) {
                // With registration enabled, an unknown account gets the register-first state;
                // otherwise it gets the plain unknown-account state below.
                result.setState(StateEnum.ILLEGAL_ACCOUNT_UNKOWN_REGISTER_FIRST.getCode());
            } else if (StateEnum.SUCCESS.getCode() == result.getState()) {
                result.setState(StateEnum.ILLEGAL_ACCOUNT_UNKOWN.getCode());
            }
            result.setCause(ExceptionUtil.analysisCause(e));

            logger.error("access token failed:", e);
        } catch (InactiveException e) {
            if (StateEnum.SUCCESS.getCode() == result.getState())
                result.setState(StateEnum.ILLEGAL_ACCOUNT_INACTIVE.getCode());
            result.setCause(ExceptionUtil.analysisCause(e));

            logger.error("access token failed:", e);
        } catch (ExpiredAccountException e) {
            if (StateEnum.SUCCESS.getCode() == result.getState())
                result.setState(StateEnum.ILLEGAL_ACCOUNT_EXPIRED.getCode());
            result.setCause(ExceptionUtil.analysisCause(e));

            logger.error("access token failed:", e);
        } catch (ExpiredCredentialsException e) {
            if (StateEnum.SUCCESS.getCode() == result.getState())
                result.setState(StateEnum.ILLEGAL_ACCOUNT_EXPIRED_CREDENTIALS.getCode());
            result.setCause(ExceptionUtil.analysisCause(e));

            logger.error("access token failed:", e);
        } catch (DisabledAccountException e) {
            if (StateEnum.SUCCESS.getCode() == result.getState())
                result.setState(StateEnum.ILLEGAL_ACCOUNT_DISABLED.getCode());
            result.setCause(ExceptionUtil.analysisCause(e));

            logger.error("access token failed:", e);
        } catch (IncorrectCredentialsException e) {
            if (StateEnum.SUCCESS.getCode() == result.getState())
                result.setState(StateEnum.ILLEGAL_ACCOUNT_PASSWORD.getCode());
            result.setCause(ExceptionUtil.analysisCause(e));

            logger.error("access token failed:", e);
        } catch (ManyIncorrectCredentialsException e) {
            // Repeated wrong passwords map to a state that asks for a validation code, distinct
            // from the single wrong-password state above.
            if (StateEnum.SUCCESS.getCode() == result.getState())
                result.setState(StateEnum.ILLEGAL_ACCOUNT_PASSWORD_REQUEST_VALIDCODE.getCode());
            result.setCause(ExceptionUtil.analysisCause(e));

            logger.error("access token failed:", e);
        } catch (ExcessiveAttemptsException e) {
            // Excessive attempts and an explicitly locked account both surface as
            // ILLEGAL_ACCOUNT_LOCKED, so the two cannot be told apart by state alone.
            if (StateEnum.SUCCESS.getCode() == result.getState())
                result.setState(StateEnum.ILLEGAL_ACCOUNT_LOCKED.getCode());
            result.setCause(ExceptionUtil.analysisCause(e));

            logger.error("access token failed:", e);
        } catch (LockedAccountException e) {
            if (StateEnum.SUCCESS.getCode() == result.getState())
                result.setState(StateEnum.ILLEGAL_ACCOUNT_LOCKED.getCode());
            result.setCause(ExceptionUtil.analysisCause(e));

            logger.error("access token failed:", e);
        } catch (Exception e) {
            // Any other failure lands here, including the BaseExceptions thrown by the gen*
            // methods; ILLEGAL_REQUEST is used only when nothing set a state first.
            if (StateEnum.SUCCESS.getCode() == result.getState())
                result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
            result.setCause(ExceptionUtil.analysisCause(e));

            logger.error("access token failed:", e);
        }
        return result;
    }

    /**
     * Trades a super user's valid token for a new token belonging to another account. Checks run
     * in this order: the token verifies, the grant type is a user grant, the request client
     * matches the one stored with the token, the token owner exists and is super, and the token is
     * not already switched. A SwitchUserEvent is published once the new token exists.
     */
    @ApiOperation(value = "切换用户", notes = "传入已授权凭证，申请access_token")
    public APIResult<TokenEntity> switchUser(@ApiParam(name = "switchVo", value = "切换用户请求对象", required = true) @RequestBody(required = true) SwitchVo switchVo
            , @RequestHeader(name = "X-Authorization-single-tag", required = false, defaultValue = "") String singleTag) {

        APIResult<TokenEntity> result = new APIResult<>();
        try {
            String grantType = switchVo.getGrant_type();
            String clientId = switchVo.getClient_id();
            String clientSecret = switchVo.getClient_secret();

            if (encryptEnabled) {
                clientId = EncryptUtil.decrypt(clientId);
                clientSecret = EncryptUtil.decrypt(clientSecret);
            }
            String username = switchVo.getUsername();
            String accessToken = switchVo.getAccess_token();
            String tenantId = switchVo.getTenantId();
            /* 处理单双端问题 */
            singleTag = obtainSingleType(singleTag, result);

            // Uses the tenant-aware verify without context, so the owner's status is read from the
            // given tenant's data source. On failure it returns at once with the verifier's state
            // and the message found under "state." plus that code, and never reaches the catch.
            APIResult<String> tokenResult = verify(accessToken, false, false, tenantId);
            if (!tokenResult.isSuccess()) {
                result.setState(tokenResult.getState());
                result.setCause(I18nUtil.getMessage(StringUtil.build("state.", tokenResult.getState())));
                return result;
            }

            // Only user grants can be switched. A client_credentials or unknown grant type is
            // rejected, and its name is formatted into the message.
            if (!"authorization_code".equalsIgnoreCase(grantType) && !"password_credentials".equalsIgnoreCase(grantType)) {
                throw new BaseException(StateEnum.ILLEGAL_SWITCHING_AUTH_TYPE_NOT_SUPPORT.getCode(), String.format(StateEnum.ILLEGAL_SWITCHING_AUTH_TYPE_NOT_SUPPORT.getText(), grantType), grantType);

            }

            // Derives the Redis form of the presented token with the same settings verify uses, so
            // atkey names the hash verify has just found.
            String redisToken = TokenUtil.createTokenRedisKeyPrefix(tokenConfig.getJwtType(), tokenConfig.getJwtEncryptName(), tokenConfig.getIvKey(), tokenConfig.getPrivateKey(), tokenConfig.getPublicKey(),
                    tokenConfig.getJwt(), tokenConfig.getJwtSecret(), userConfig.getClientEncrypt().getEncryptName(), userConfig.getClientEncrypt().getIvKey(), userConfig.getClientEncrypt().getPrivateKey(), userConfig.getClientEncrypt().getPublicKey(),
                    accessToken, tokenConfig.getJwtLeewaySeconds(), tokenConfig.getIssuer(), tokenConfig.getSecret());

            String atkey = appConfig.getRedisKey("access.token", redisToken);
            Object cidObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "client.id");
            Object csObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "client.secret");
            // Missing client fields mean the hash expired or was removed between verify and this
            // read, which is reported as EXPIRED_TOKEN.
            if (BeanUtils.isEmpty(cidObject) || BeanUtils.isEmpty(csObject)) {
                result.setState(StateEnum.EXPIRED_TOKEN.getCode());
                throw new BaseException(StateEnum.EXPIRED_TOKEN.getCode(), StateEnum.EXPIRED_TOKEN.getText());
            }
            String cid = cidObject.toString();
            String cs = csObject.toString();
            // The request client must equal the one stored when the token was issued. The state
            // stays ILLEGAL_CLIENT_ID_SECRET, while the thrown exception carries the more specific
            // NO_MATCH code as its cause.
            if (!clientId.equals(cid) || !clientSecret.equals(cs)) {
                result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
                throw new BaseException(StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getCode(), StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getText());
            }
            Object unObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "user.name");
            // A token without user.name, such as one from the client grant, has no owner whose
            // rights could be checked, so it is rejected as ILLEGAL_LOGIN_STATE.
            if (BeanUtils.isEmpty(unObject)) {
                result.setState(StateEnum.ILLEGAL_LOGIN_STATE.getCode());
                throw new BaseException(StateEnum.ILLEGAL_LOGIN_STATE.getCode(), StateEnum.ILLEGAL_LOGIN_STATE.getText());
            }

            //判断是否是管理员切换普通用户，普通用户无权限切换普通账户
            PartyUserPo primaryUser = partyUserRepository.getByAccount(unObject.toString());
            // The account looked up is the token owner, not the switch target. Assert.notNull
            // fails with ILLEGAL_ACCOUNT_NOT_EXIST when that account no longer exists.
            Assert.notNull(primaryUser, StateEnum.ILLEGAL_ACCOUNT_NOT_EXIST.getText(), StateEnum.ILLEGAL_ACCOUNT_NOT_EXIST.getCode());

            // Switching is reserved for super users; an ordinary owner gets the not-admin state
            // whatever the target account is.
            if (!primaryUser.isSuper()) {
                throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_SWITCHING_NOT_ADMIN.getCode(), StateEnum.ILLEGAL_ACCOUNT_SWITCHING_NOT_ADMIN.getText());
            }
            //判断该token是否已切换账号
            Object prtObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "primary.refresh.token");
            // Every token issued by genTokenByPrimaryAccessToken carries primary.refresh.token, so
            // its presence marks a switched token, and switching again from it is refused.
            if (BeanUtils.isNotEmpty(prtObject)) {
                throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_SWITCHING_CANNOT_STATE.getCode(), StateEnum.ILLEGAL_ACCOUNT_SWITCHING_CANNOT_STATE.getText());
            }
            TokenEntity token = new TokenEntity();
            // The original access token is passed along, so the new token can record the original
            // refresh token as its way back for exitSwitchUser.
            genTokenByPrimaryAccessToken(grantType, clientId, clientSecret, accessToken, username, result, token, singleTag);

            result.setData(token);

            //发布事件，记录切换账号 普通用户->切换到的普通用户
            SwitchUserModel model = new SwitchUserModel(primaryUser.getAccount(), primaryUser.getFullname(), username, tenantId);
            SwitchUserEvent ev = new SwitchUserEvent(model);
            // The event carries the super user's account and full name, the target username and
            // the tenant id. It is published only after the new token hashes are written.
            AppUtil.publishEvent(ev);

        } catch (Exception e) {
            if (StateEnum.SUCCESS.getCode() == result.getState())
                result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
            result.setCause(ExceptionUtil.analysisCause(e));

            logger.error("switch user failed:", e);
        }
        return result;
    }

    /**
     * Reverses switchUser. The presented token must be a switched one. Its stored primary refresh
     * token is redeemed to issue a fresh pair for the original account, and the switched
     * access-token hash and its refresh hash are then deleted.
     */
    @ApiOperation(value = "退出切换用户", notes = "传入已授权凭证，申请access_token")
    public APIResult<TokenEntity> exitSwitchUser(@ApiParam(name = "switchVo", value = "切换用户请求对象", required = true) @RequestBody(required = true) SwitchVo switchVo
            , @RequestHeader(name = "X-Authorization-single-tag", required = false, defaultValue = "") String singleTag) {

        APIResult<TokenEntity> result = new APIResult<>();
        try {
            String grantType = switchVo.getGrant_type();
            String clientId = switchVo.getClient_id();
            String clientSecret = switchVo.getClient_secret();

            if (encryptEnabled) {
                clientId = EncryptUtil.decrypt(clientId);
                clientSecret = EncryptUtil.decrypt(clientSecret);
            }
            String accessToken = switchVo.getAccess_token();
            String username = switchVo.getUsername();
            String tenantId = switchVo.getTenantId();
            /* 处理单双端问题 */
            singleTag = obtainSingleType(singleTag, result);

            // Same tenant-aware verification as in switchUser. A failing token returns its state
            // and localized message without reaching the catch.
            APIResult<String> tokenResult = verify(accessToken, false, false, tenantId);
            if (!tokenResult.isSuccess()) {
                result.setState(tokenResult.getState());
                result.setCause(I18nUtil.getMessage(StringUtil.build("state.", tokenResult.getState())));
                return result;
            }

            if (!"authorization_code".equalsIgnoreCase(grantType) && !"password_credentials".equalsIgnoreCase(grantType)) {
                throw new BaseException(StateEnum.ILLEGAL_SWITCHING_AUTH_TYPE_NOT_SUPPORT.getCode(), String.format(StateEnum.ILLEGAL_SWITCHING_AUTH_TYPE_NOT_SUPPORT.getText(), grantType), grantType);

            }

            String redisToken = TokenUtil.createTokenRedisKeyPrefix(tokenConfig.getJwtType(), tokenConfig.getJwtEncryptName(), tokenConfig.getIvKey(), tokenConfig.getPrivateKey(), tokenConfig.getPublicKey(),
                    tokenConfig.getJwt(), tokenConfig.getJwtSecret(), userConfig.getClientEncrypt().getEncryptName(), userConfig.getClientEncrypt().getIvKey(), userConfig.getClientEncrypt().getPrivateKey(), userConfig.getClientEncrypt().getPublicKey(),
                    accessToken, tokenConfig.getJwtLeewaySeconds(), tokenConfig.getIssuer(), tokenConfig.getSecret());
            String atkey = appConfig.getRedisKey("access.token", redisToken);
            Object cidObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "client.id");
            Object csObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "client.secret");
            if (BeanUtils.isEmpty(cidObject) || BeanUtils.isEmpty(csObject)) {
                result.setState(StateEnum.EXPIRED_TOKEN.getCode());
                throw new BaseException(StateEnum.EXPIRED_TOKEN.getCode(), StateEnum.EXPIRED_TOKEN.getText());
            }
            String cid = cidObject.toString();
            String cs = csObject.toString();

            // As in switchUser, the decrypted request client must equal the client stored with the
            // switched token.
            if (!clientId.equals(cid) || !clientSecret.equals(cs)) {
                result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
                throw new BaseException(StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getCode(), StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getText());
            }
            //判断该token是否可以退出切换，如未切换账号则无需退出
            Object prtObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "primary.refresh.token");
            // Only switched tokens carry primary.refresh.token. An ordinary token has nothing to
            // return to and is rejected with the cannot-quit state.
            if (BeanUtils.isEmpty(prtObject)) {
                throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_SWITCHING_CANNOT_QUIT.getCode(), StateEnum.ILLEGAL_ACCOUNT_SWITCHING_CANNOT_QUIT.getText());
            }
            TokenEntity token = new TokenEntity();
            // isValidComplex is false and the password is null, so the refresh path skips all
            // stored-credential comparisons, and the username argument goes unused. Redeeming the
            // primary refresh token also deletes that refresh hash and the original access-token
            // hash it points to, so the super user receives a brand-new pair rather than the old
            // token.
            genTokenByRefreshToken(username, null, clientId, clientSecret, prtObject.toString(), false, result, token, singleTag);
            // 退出后，切换用户的令牌及其刷新令牌失效
            Object rtObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "refresh.token");
            // The refresh.token field is read before the hash is deleted, because it names the
            // switched refresh-token key removed just after.
            RedisUtil.redisTemplate.delete(atkey);
            if (null != rtObject) {
                RedisUtil.redisTemplate.delete(appConfig.getRedisKey("refresh.token", rtObject.toString()));
            }
            result.setData(token);

        } catch (Exception e) {
            if (StateEnum.SUCCESS.getCode() == result.getState())
                result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
            result.setCause(ExceptionUtil.analysisCause(e));

            logger.error("exit switch user failed:", e);
        }
        return result;
    }

    /**
     * 根据原始的accessToken重新生成过期时间相同但用户信息不同的accessToken
     *
     * @param grantType
     * @param clientId
     * @param clientSecret
     * @param primaryAccessToken
     * @param username
     * @param result
     * @param token
     * @param singleTag
     */
    private void genTokenByPrimaryAccessToken(String grantType, String clientId, String clientSecret, String primaryAccessToken, String username, APIResult<TokenEntity> result,
                                              TokenEntity token, String singleTag) {

        // Verifies the primary token again, this time with the single-argument verify, which does
        // no tenant switching. A failure throws NotRequiredI18nException with the verifier's state
        // and cause.
        APIResult<String> tokenResult = verify(primaryAccessToken);
        if (!tokenResult.isSuccess()) {
            result.setState(tokenResult.getState());
            throw new NotRequiredI18nException(tokenResult.getState(), tokenResult.getCause());
        }
        String primaryRedisToken = TokenUtil.createTokenRedisKeyPrefix(tokenConfig.getJwtType(), tokenConfig.getJwtEncryptName(), tokenConfig.getIvKey(), tokenConfig.getPrivateKey(), tokenConfig.getPublicKey(),
                tokenConfig.getJwt(), tokenConfig.getJwtSecret(), userConfig.getClientEncrypt().getEncryptName(), userConfig.getClientEncrypt().getIvKey(), userConfig.getClientEncrypt().getPrivateKey(), userConfig.getClientEncrypt().getPublicKey(),
                primaryAccessToken, tokenConfig.getJwtLeewaySeconds(), tokenConfig.getIssuer(), tokenConfig.getSecret());
        String atkey = appConfig.getRedisKey("access.token", primaryRedisToken);
        String jatkey = appConfig.getRedisKey("access.token", primaryRedisToken, "0");

        //拿到原刷新令牌
        Object rtObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "refresh.token");
        // Without the original refresh token there would be nothing to restore on exit, so the
        // switch fails as EXPIRED_TOKEN.
        if (BeanUtils.isEmpty(rtObject)) {
            result.setState(StateEnum.EXPIRED_TOKEN.getCode());
            throw new BaseException(StateEnum.EXPIRED_TOKEN.getCode(), StateEnum.EXPIRED_TOKEN.getText());
        }
        String primaryRefreshToken = rtObject.toString();
        // The switched token gets its own fresh refresh token and the configured lifetimes. The
        // original refresh token is returned as primary_refresh_token and also stored below.
        token.setExpires_in(tokenConfig.getExpires());
        token.setRefresh_token(uuid());
        token.setPrimary_refresh_token(primaryRefreshToken);
        token.setRemind_in(tokenConfig.getRemind());

        //根据用户名获取用户
        PartyUserPo user = InnerContextUtil.getByAccount(new LoginVo(username, null, null, null), true);
        // The target account is looked up by name alone. An empty result sets
        // ILLEGAL_ACCOUNT_PASSWORD as the state and uses the incomplete-information code as the
        // cause.
        if (BeanUtils.isEmpty(user)) {
            result.setState(StateEnum.ILLEGAL_ACCOUNT_PASSWORD.getCode());
            throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_INCOMPLETE_INFORMATION.getCode(), StateEnum.ILLEGAL_ACCOUNT_INCOMPLETE_INFORMATION.getText());
        }
        // Each issue mints a new unique jti. It goes into the token through ContextDTO and is
        // combined with the token below to name its Redis hash.
        String jti = UniqueIdUtil.getId();
        token.setAccess_token(createToken(new ContextDTO(jti, grantType, clientId, user)));

        // The user id is added to the response only when the configuration asks for it.
        if (tokenConfig.isResponseUid()) {
            token.setUid(user.getUserId());
        }

        // With user context enabled, systemId comes from the X-Authorization-systemid header. A
        // failed context build aborts the switch before anything is written to Redis.
        if (contextEnable) {
            String systemId = this.getRequest().getHeader("X-Authorization-systemid");
            result.addVariable("systemId", systemId);
            String mobile = user.getMobile();
            result.addVariable("mobile", mobile);
            String email = user.getEmail();
            result.addVariable("email", email);
            APIResult<Map<String, Object>> contextResult = new APIResult<>();
            InnerContextUtil.createContextData(user.getTenantId(), systemId, username, contextResult, username, mobile, email);
            if (!contextResult.isSuccess()) {
                throw new BaseException(contextResult.getState(), contextResult.getCause());
            }
            result.addVariable("context", contextResult.getData());
        }

        // The three-argument form derives the key from the newly minted token. verify later maps a
        // presented token back through the long form, and the two must agree or the hash will not
        // be found.
        String redisToken = TokenUtil.createTokenRedisKeyPrefix(tokenConfig.getJwt(), token.getAccess_token(), jti);
        atkey = appConfig.getRedisKey("access.token", redisToken);
        RedisUtil.redisTemplate.opsForHash().put(atkey, "grant.type", grantType);
        RedisUtil.redisTemplate.opsForHash().put(atkey, "access.token", redisToken);
        RedisUtil.redisTemplate.opsForHash().put(atkey, "refresh.token", token.getRefresh_token());
        // Storing primary.refresh.token in both hashes is what marks this token as switched:
        // switchUser refuses it and exitSwitchUser requires it. No password field is stored here,
        // unlike in the password grant.
        RedisUtil.redisTemplate.opsForHash().put(atkey, "primary.refresh.token", primaryRefreshToken);
        RedisUtil.redisTemplate.opsForHash().put(atkey, "client.id", clientId);
        RedisUtil.redisTemplate.opsForHash().put(atkey, "client.secret", clientSecret);
        RedisUtil.redisTemplate.opsForHash().put(atkey, "user.name", username);

        // The access-token hash lives for getExpires() seconds. The "0" marker and the refresh
        // hash below use getRemind() instead.
        RedisUtil.redisTemplate.expire(atkey, tokenConfig.getExpires(), TimeUnit.SECONDS);

        jatkey = appConfig.getRedisKey("access.token", redisToken, "0");
        // The marker holds a literal "0". verify checks only whether it exists: when the
        // access-token hash is gone but the marker remains, it reports EXPIRED_TOKEN instead of
        // ILLEGAL_TOKEN.
        RedisUtil.redisTemplate.opsForValue().set(jatkey, "0");
        RedisUtil.redisTemplate.expire(jatkey, tokenConfig.getRemind(), TimeUnit.SECONDS);

        String rtkey = appConfig.getRedisKey("refresh.token", token.getRefresh_token());
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "refresh.token", token.getRefresh_token());
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "grant.type", grantType);
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "access.token", redisToken);
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "primary.refresh.token", primaryRefreshToken);
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "client.id", clientId);
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "client.secret", clientSecret);
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "user.name", username);

        RedisUtil.redisTemplate.expire(rtkey, tokenConfig.getRemind(), TimeUnit.SECONDS);

        // The new keys are indexed under the target username. The clean variant is chosen when the
        // grant is configured single or singleEndedLogin detects a terminal change. Because of
        // short-circuit evaluation, singleEndedLogin, and its deletion of the stored tag, runs
        // only when the single flag is off.
        if ("authorization_code".equalsIgnoreCase(grantType)) {
            String key = appConfig.getRedisKey("key", username);
            if (tokenConfig.getAuthorizationCode().isSingle() || singleEndedLogin(username, singleTag)) {
                cleanAndCacheKeys(key, atkey, rtkey);
            } else {
                cacheKeys(key, atkey, rtkey);
            }
        } else if ("password_credentials".equalsIgnoreCase(grantType)) {
            String key = appConfig.getRedisKey("key", username);
            if (tokenConfig.getAuthorizationPassword().isSingle() || singleEndedLogin(username, singleTag)) {
                cleanAndCacheKeys(key, atkey, rtkey);
            } else {
                cacheKeys(key, atkey, rtkey);
            }
        }

        // Must come after singleEndedLogin, which reads and deletes the previous tag; this call
        // stores the current tag for the next login to compare against.
        tagSavedToRedis(username, singleTag);

    }


    /*
     * 通过刷新令牌换发令牌
     */
    private void genTokenByRefreshToken(String username, String password, String clientId, String clientSecret, String refreshToken, APIResult<TokenEntity> result, TokenEntity token, String singleTag) {
        // isValidComplex defaults to true, so ordinary refresh requests are subject to the
        // configured complex validation.
        genTokenByRefreshToken(username, password, clientId, clientSecret, refreshToken, true, result, token, singleTag);
    }

    /*
     * 通过刷新令牌换发令牌
     */
    private void genTokenByRefreshToken(String username, String password, String clientId, String clientSecret, String refreshToken, boolean isValidComplex, APIResult<TokenEntity> result, TokenEntity token, String singleTag) {
        // Checks run in order: a refresh token is given, its hash exists, the hash records a grant
        // type, that grant is still enabled, and under complex validation the request repeats the
        // stored credentials. The old keys are deleted only after these checks and the user and
        // context lookups succeed.
        if (StringUtil.isBlank(refreshToken)) {
            result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
            throw new BaseException(StateEnum.ILLEGAL_TOKEN.getCode(), StateEnum.ILLEGAL_TOKEN.getText());
        }

        String rtkey = appConfig.getRedisKey("refresh.token", refreshToken);
        Boolean hasRtKey = RedisUtil.redisTemplate.hasKey(rtkey);
        // hasKey returns a Boolean that may be null, and Optional maps null to false, so an
        // unknown answer counts as a missing key and yields ILLEGAL_TOKEN.
        hasRtKey = Optional.ofNullable(hasRtKey).orElse(false);
        if (!hasRtKey) {
            result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
            throw new BaseException(StateEnum.ILLEGAL_TOKEN.getCode(), StateEnum.ILLEGAL_TOKEN.getText());
        }
        Object gtObject = RedisUtil.redisTemplate.opsForHash().get(rtkey, "grant.type");
        Object atObject = RedisUtil.redisTemplate.opsForHash().get(rtkey, "access.token");
        Object cidObject = RedisUtil.redisTemplate.opsForHash().get(rtkey, "client.id");
        Object csObject = RedisUtil.redisTemplate.opsForHash().get(rtkey, "client.secret");
        Object unObject = RedisUtil.redisTemplate.opsForHash().get(rtkey, "user.name");
        // A password field exists only in hashes written by the password grant or by an earlier
        // password refresh; a switched token's refresh hash never holds one.
        Object pObject = RedisUtil.redisTemplate.opsForHash().get(rtkey, "password");

        if (BeanUtils.isEmpty(gtObject)) {
            result.setState(StateEnum.ILLEGAL_LOGIN_STATE.getCode());
            throw new BaseException(StateEnum.ILLEGAL_LOGIN_STATE.getCode(), StateEnum.ILLEGAL_LOGIN_STATE.getText());
        }
        // The branch follows the grant type stored with the refresh token, not anything in the
        // request. Each branch first rechecks that this grant type is still enabled in the
        // configuration.
        String gt = gtObject.toString();
        String cid = null;
        String cs = null;
        String un = null;
        String p = null;
        PartyUserPo tuser = null;
        String grantType = null;
        if ("authorization_code".equalsIgnoreCase(gt)) {
            if (!tokenConfig.getAuthorizationCode().isEnable()) {
                result.setState(StateEnum.ILLEGAL_GRANT_TYPE.getCode());
                throw new BaseException(StateEnum.ILLEGAL_GRANT_TYPE.getCode(), StateEnum.ILLEGAL_GRANT_TYPE.getText());
            }

            cid = cidObject.toString();
            cs = csObject.toString();
            // Complex validation runs only when both the isValidComplex argument and the
            // configured refreshTokenValidComplex are true. The request must then repeat exactly
            // the client id and secret stored at issue time.
            if (isValidComplex && tokenConfig.isRefreshTokenValidComplex()) {
                if (StringUtil.isBlank(clientId) || StringUtil.isBlank(clientSecret)) {
                    result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
                    throw new BaseException(StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE.getCode(), StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE.getText());
                }
                if (!clientId.equals(cid) || !clientSecret.equals(cs)) {
                    result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
                    throw new BaseException(StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getCode(), StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getText());
                }
            }

            un = unObject.toString();
            // The user is reloaded so the new token reflects current account data. grantType is
            // the fixed lower-case literal used for the token, while gt as stored is what gets
            // written back into the new hashes.
            tuser = InnerContextUtil.getByAccount(new LoginVo(un, null, null, null), true);
            grantType = "authorization_code";

            // An empty user sets ILLEGAL_ACCOUNT_PASSWORD as the state; in this branch the cause
            // carries the client-incomplete code.
            if (BeanUtils.isEmpty(tuser)) {
                result.setState(StateEnum.ILLEGAL_ACCOUNT_PASSWORD.getCode());
                throw new BaseException(StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE.getCode(), StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE.getText());
            }

            if (tokenConfig.isResponseUid()) {
                token.setUid(tuser.getUserId());
            }

            if (contextEnable) {
                String systemId = this.getRequest().getHeader("X-Authorization-systemid");
                result.addVariable("systemId", systemId);
                String mobile = tuser.getMobile();
                result.addVariable("mobile", mobile);
                String email = tuser.getEmail();
                result.addVariable("email", email);
                APIResult<Map<String, Object>> contextResult = new APIResult<>();
                InnerContextUtil.createContextData(tuser.getTenantId(), systemId, un, contextResult, un, mobile, email);
                if (!contextResult.isSuccess()) {
                    throw new BaseException(contextResult.getState(), contextResult.getCause());
                }
                result.addVariable("context", contextResult.getData());
            }

        } else if ("password_credentials".equalsIgnoreCase(gt)) {
            if (!tokenConfig.getAuthorizationPassword().isEnable()) {
                result.setState(StateEnum.ILLEGAL_GRANT_TYPE.getCode());
                throw new BaseException(StateEnum.ILLEGAL_GRANT_TYPE.getCode(), StateEnum.ILLEGAL_GRANT_TYPE.getText());
            }

            cid = cidObject.toString();
            cs = csObject.toString();
            if (isValidComplex && tokenConfig.isRefreshTokenValidComplex()) {
                if (StringUtil.isBlank(clientId) || StringUtil.isBlank(clientSecret)) {
                    result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
                    throw new BaseException(StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE.getCode(), StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE.getText());
                }
                if (!clientId.equals(cid) || !clientSecret.equals(cs)) {
                    result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
                    throw new BaseException(StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getCode(), StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getText());
                }
            }
            // un comes from the stored hash. When that hash has no password field, p becomes an
            // empty string, and that empty value is what gets written back into the new hashes.
            un = unObject.toString();
            // 切换用户的刷新令牌未保存密码
            p = BeanUtils.isEmpty(pObject) ? "" : pObject.toString();
            // Under complex validation a password refresh needs the username and plain password
            // again. The name must equal the stored one, and the EncryptUtil.encryptSha256 value
            // of the password must equal the stored password value.
            if (isValidComplex && tokenConfig.isRefreshTokenValidComplex()) {
                if (StringUtil.isBlank(username) || StringUtil.isBlank(password)) {
                    result.setState(StateEnum.ILLEGAL_ACCOUNT_PASSWORD.getCode());
                    throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_INCOMPLETE_INFORMATION.getCode(), StateEnum.ILLEGAL_ACCOUNT_INCOMPLETE_INFORMATION.getText());
                }
                if (!username.equals(un) || !EncryptUtil.encryptSha256(password).equals(p)) {
                    result.setState(StateEnum.ILLEGAL_ACCOUNT_PASSWORD.getCode());
                    throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_INFORMATION_NOT_MATCH.getCode(), StateEnum.ILLEGAL_ACCOUNT_INFORMATION_NOT_MATCH.getText());
                }
            }

            // Looked up by the stored name, not the request name, so the token is issued to the
            // original account even when complex validation is off.
            tuser = InnerContextUtil.getByAccount(new LoginVo(un, null, null, null), true);
            grantType = "password_credentials";
            if (BeanUtils.isEmpty(tuser)) {
                result.setState(StateEnum.ILLEGAL_ACCOUNT_PASSWORD.getCode());
                throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_INCOMPLETE_INFORMATION.getCode(), StateEnum.ILLEGAL_ACCOUNT_INCOMPLETE_INFORMATION.getText());
            }

            if (tokenConfig.isResponseUid()) {
                token.setUid(tuser.getUserId());
            }

            if (contextEnable) {
                String systemId = this.getRequest().getHeader("X-Authorization-systemid");
                result.addVariable("systemId", systemId);
                String mobile = tuser.getMobile();
                result.addVariable("mobile", mobile);
                String email = tuser.getEmail();
                result.addVariable("email", email);
                APIResult<Map<String, Object>> contextResult = new APIResult<>();
                InnerContextUtil.createContextData(tuser.getTenantId(), systemId, un, contextResult, un, mobile, email);
                if (!contextResult.isSuccess()) {
                    throw new BaseException(contextResult.getState(), contextResult.getCause());
                }
                result.addVariable("context", contextResult.getData());
            }

        } else if ("client_credentials".equalsIgnoreCase(gt)) {
            // For client tokens tuser and un stay null. The token is built with a null user, and
            // the keys are indexed and tagged by the client id.
            if (!tokenConfig.getAuthorizationClient().isEnable()) {
                result.setState(StateEnum.ILLEGAL_GRANT_TYPE.getCode());
                throw new BaseException(StateEnum.ILLEGAL_GRANT_TYPE.getCode(), StateEnum.ILLEGAL_GRANT_TYPE.getText());
            }

            cid = cidObject.toString();
            cs = csObject.toString();
            grantType = "client_credentials";

            if (isValidComplex && tokenConfig.isRefreshTokenValidComplex()) {
                if (StringUtil.isBlank(clientId) || StringUtil.isBlank(clientSecret)) {
                    result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
                    throw new BaseException(StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE.getCode(), StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE.getText());
                }
                if (!clientId.equals(cid) || !clientSecret.equals(cs)) {
                    result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
                    throw new BaseException(StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getCode(), StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getText());
                }
            }

        } else {
            result.setState(StateEnum.ILLEGAL_GRANT_TYPE.getCode());
            throw new BaseException(StateEnum.ILLEGAL_GRANT_TYPE.getCode(), StateEnum.ILLEGAL_GRANT_TYPE.getText());
        }

        // Every refresh mints a new jti and access token, and expires_in always comes from
        // configuration. A new refresh token and remind_in are issued only when refresh cycling is
        // on.
        String jti = UniqueIdUtil.getId();
        token.setAccess_token(createToken(new ContextDTO(jti, grantType, cid, tuser)));
        token.setExpires_in(tokenConfig.getExpires());
        if (tokenConfig.isRefreshCycle()) {
            token.setRefresh_token(uuid());
            token.setRemind_in(tokenConfig.getRemind());
        }

        // atObject was read from the refresh hash before this point. Deleting the old access-token
        // hash and the redeemed refresh hash makes each refresh token single-use and ends the
        // previous access token at once.
        String atkey = appConfig.getRedisKey("access.token", atObject.toString());
        RedisUtil.redisTemplate.delete(atkey);
        RedisUtil.redisTemplate.delete(rtkey);

        String redisToken = TokenUtil.createTokenRedisKeyPrefix(tokenConfig.getJwt(), token.getAccess_token(), jti);

        atkey = appConfig.getRedisKey("access.token", redisToken);
        RedisUtil.redisTemplate.opsForHash().put(atkey, "grant.type", gt);
        RedisUtil.redisTemplate.opsForHash().put(atkey, "access.token", redisToken);
        // Without refresh cycling only the access-token hash is written. The response has no
        // refresh token, no "0" marker is created, and rtkey still names the refresh key deleted
        // above.
        if (tokenConfig.isRefreshCycle()) {
            RedisUtil.redisTemplate.opsForHash().put(atkey, "refresh.token", token.getRefresh_token());

            String jatkey = appConfig.getRedisKey("access.token", redisToken, "0");
            RedisUtil.redisTemplate.opsForValue().set(jatkey, "0");
            RedisUtil.redisTemplate.expire(jatkey, tokenConfig.getRemind(), TimeUnit.SECONDS);

            rtkey = appConfig.getRedisKey("refresh.token", token.getRefresh_token());
            RedisUtil.redisTemplate.opsForHash().put(rtkey, "grant.type", gt);
            RedisUtil.redisTemplate.opsForHash().put(rtkey, "access.token", redisToken);
            RedisUtil.redisTemplate.opsForHash().put(rtkey, "refresh.token", token.getRefresh_token());
        }
        // The identity fields copied depend on the stored grant: client plus user for
        // authorization_code; user, password and client for password_credentials; client only for
        // client_credentials.
        if ("authorization_code".equalsIgnoreCase(gt)) {
            RedisUtil.redisTemplate.opsForHash().put(atkey, "client.id", cid);
            RedisUtil.redisTemplate.opsForHash().put(atkey, "client.secret", cs);
            RedisUtil.redisTemplate.opsForHash().put(atkey, "user.name", un);
            if (tokenConfig.isRefreshCycle()) {
                RedisUtil.redisTemplate.opsForHash().put(rtkey, "client.id", cid);
                RedisUtil.redisTemplate.opsForHash().put(rtkey, "client.secret", cs);
                RedisUtil.redisTemplate.opsForHash().put(rtkey, "user.name", un);
            }
        } else if ("password_credentials".equalsIgnoreCase(gt)) {
            RedisUtil.redisTemplate.opsForHash().put(atkey, "user.name", un);
            RedisUtil.redisTemplate.opsForHash().put(atkey, "password", p);
            RedisUtil.redisTemplate.opsForHash().put(atkey, "client.id", cid);
            RedisUtil.redisTemplate.opsForHash().put(atkey, "client.secret", cs);
            if (tokenConfig.isRefreshCycle()) {
                RedisUtil.redisTemplate.opsForHash().put(rtkey, "user.name", un);
                RedisUtil.redisTemplate.opsForHash().put(rtkey, "password", p);
                RedisUtil.redisTemplate.opsForHash().put(rtkey, "client.id", cid);
                RedisUtil.redisTemplate.opsForHash().put(rtkey, "client.secret", cs);
            }
        } else if ("client_credentials".equalsIgnoreCase(gt)) {
            RedisUtil.redisTemplate.opsForHash().put(atkey, "client.id", cid);
            RedisUtil.redisTemplate.opsForHash().put(atkey, "client.secret", cs);
            if (tokenConfig.isRefreshCycle()) {
                RedisUtil.redisTemplate.opsForHash().put(rtkey, "client.id", cid);
                RedisUtil.redisTemplate.opsForHash().put(rtkey, "client.secret", cs);
            }
        }

        // Redis EXPIRE has no effect on a key that does not yet exist, so the TTL is applied only
        // after the puts above have created the hash.
        RedisUtil.redisTemplate.expire(atkey, tokenConfig.getExpires(), TimeUnit.SECONDS);
        if (tokenConfig.isRefreshCycle()) {
            RedisUtil.redisTemplate.expire(rtkey, tokenConfig.getRemind(), TimeUnit.SECONDS);
        }

        // User grants are indexed and tagged by username, client grants by client id; the same
        // identity is passed to tagSavedToRedis below.
        if ("authorization_code".equalsIgnoreCase(gt)) {
            String key = appConfig.getRedisKey("key", un);
            if (tokenConfig.getAuthorizationCode().isSingle() || singleEndedLogin(un, singleTag)) {
                cleanAndCacheKeys(key, atkey, rtkey);
            } else {
                cacheKeys(key, atkey, rtkey);
            }
        } else if ("password_credentials".equalsIgnoreCase(gt)) {
            String key = appConfig.getRedisKey("key", un);
            if (tokenConfig.getAuthorizationPassword().isSingle() || singleEndedLogin(un, singleTag)) {
                cleanAndCacheKeys(key, atkey, rtkey);
            } else {
                cacheKeys(key, atkey, rtkey);
            }
        } else if ("client_credentials".equalsIgnoreCase(gt)) {
            String key = appConfig.getRedisKey("key", cid);
            if (tokenConfig.getAuthorizationClient().isSingle() || singleEndedLogin(cid, singleTag)) {
                cleanAndCacheKeys(key, atkey, rtkey);
            } else {
                cacheKeys(key, atkey, rtkey);
            }
        }

        tagSavedToRedis("client_credentials".equalsIgnoreCase(gt) ? cid : un, singleTag);

    }

    /*
     * 授权码模式
     */
    private void genTokenByAuthorizationCode(String clientId, String clientSecret, String authorizeCode, APIResult<TokenEntity> result, TokenEntity token, String singleTag) {
        // Checks run in order: the grant is enabled, all inputs are present, the stored
        // authorization-code record exists, and its client matches the request.
        if (!tokenConfig.getAuthorizationCode().isEnable()) {
            result.setState(StateEnum.ILLEGAL_GRANT_TYPE.getCode());
            throw new BaseException(StateEnum.ILLEGAL_GRANT_TYPE.getCode(), StateEnum.ILLEGAL_GRANT_TYPE.getText());
        }

        // Code, client id and secret are all required. Missing any one yields
        // ILLEGAL_CLIENT_ID_SECRET as the state with the incomplete code as the cause.
        if (StringUtil.isBlank(authorizeCode) || StringUtil.isBlank(clientId) || StringUtil.isBlank(clientSecret)) {
            result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
            throw new BaseException(StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE.getCode(), StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE.getText());
        }

        // The authorize.code hash must exist and hold client.id and user.name. An unknown or
        // expired code is logged at warn level and reported as ILLEGAL_LOGIN_STATE.
        String ackey = appConfig.getRedisKey("authorize.code", authorizeCode);
        Boolean hasAcKey = RedisUtil.redisTemplate.hasKey(ackey);
        hasAcKey = Optional.ofNullable(hasAcKey).orElse(false);
        if (!hasAcKey) {
            if (logger.isWarnEnabled()) {
                logger.warn("mode={}, authorizeCode={}, ackey={}", "authorize.code", authorizeCode, ackey);
            }
            result.setState(StateEnum.ILLEGAL_LOGIN_STATE.getCode());
            throw new BaseException(StateEnum.ILLEGAL_LOGIN_STATE.getCode(), StateEnum.ILLEGAL_LOGIN_STATE.getText());
        }

        Object cidObject = RedisUtil.redisTemplate.opsForHash().get(ackey, "client.id");
        Object unObject = RedisUtil.redisTemplate.opsForHash().get(ackey, "user.name");

        if (BeanUtils.isEmpty(cidObject) || BeanUtils.isEmpty(unObject)) {
            result.setState(StateEnum.ILLEGAL_LOGIN_STATE.getCode());
            throw new BaseException(StateEnum.ILLEGAL_LOGIN_STATE.getCode(), StateEnum.ILLEGAL_LOGIN_STATE.getText());
        }
        String cid = cidObject.toString();

        // Only the client id is compared with the code record. The secret is passed to
        // validateScope and validateGrantType, together with the SSO scope and the code grant
        // value.
        if (!cid.equals(clientId)) {
            result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
            throw new BaseException(StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getCode(), StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getText());
        }

        validateScope(clientId, clientSecret, Scope.SSO.getValue());
        validateGrantType(clientId, clientSecret, GrantType.CODE.getValue());

        token.setExpires_in(tokenConfig.getExpires());
        token.setRefresh_token(uuid());
        token.setRemind_in(tokenConfig.getRemind());
        // A second random value, separate from the refresh token, is returned as the "code"
        // variable and stored as check.code in the access-token hash.
        String code = uuid();
        result.addVariable("code", code);
        String un = unObject.toString();

        PartyUserPo user = InnerContextUtil.getByAccount(new LoginVo(un, null, null, null), true);
        if (BeanUtils.isEmpty(user)) {
            result.setState(StateEnum.ILLEGAL_ACCOUNT_PASSWORD.getCode());
            throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_INCOMPLETE_INFORMATION.getCode(), StateEnum.ILLEGAL_ACCOUNT_INCOMPLETE_INFORMATION.getText());
        }

        String jti = UniqueIdUtil.getId();
        token.setAccess_token(createToken(new ContextDTO(jti, "authorization_code", clientId, user)));

        if (tokenConfig.isResponseUid()) {
            token.setUid(user.getUserId());
        }

        if (contextEnable) {
            String systemId = this.getRequest().getHeader("X-Authorization-systemid");
            result.addVariable("systemId", systemId);
            String mobile = user.getMobile();
            result.addVariable("mobile", mobile);
            String email = user.getEmail();
            result.addVariable("email", email);
            APIResult<Map<String, Object>> contextResult = new APIResult<>();
            InnerContextUtil.createContextData(user.getTenantId(), systemId, un, contextResult, un, mobile, email);
            if (!contextResult.isSuccess()) {
                throw new BaseException(contextResult.getState(), contextResult.getCause());
            }
            result.addVariable("context", contextResult.getData());
        }

        // The authorization code is deleted only after the user and context lookups succeed. A
        // failure there leaves the code usable, while success makes it single-use.
        RedisUtil.redisTemplate.delete(ackey);

        String redisToken = TokenUtil.createTokenRedisKeyPrefix(tokenConfig.getJwt(), token.getAccess_token(), jti);
        String atkey = appConfig.getRedisKey("access.token", redisToken);
        RedisUtil.redisTemplate.opsForHash().put(atkey, "grant.type", "authorization_code");
        RedisUtil.redisTemplate.opsForHash().put(atkey, "client.id", clientId);
        RedisUtil.redisTemplate.opsForHash().put(atkey, "client.secret", clientSecret);
        RedisUtil.redisTemplate.opsForHash().put(atkey, "user.name", un);
        RedisUtil.redisTemplate.opsForHash().put(atkey, "refresh.token", token.getRefresh_token());
        RedisUtil.redisTemplate.opsForHash().put(atkey, "access.token", redisToken);
        RedisUtil.redisTemplate.opsForHash().put(atkey, "check.code", code);


        RedisUtil.redisTemplate.expire(atkey, tokenConfig.getExpires(), TimeUnit.SECONDS);

        String jatkey = appConfig.getRedisKey("access.token", redisToken, "0");
        // The marker and the refresh hash use getRemind() seconds, the access hash getExpires().
        // Example: with expires 7200 and remind 86400, the access hash vanishes after two hours.
        // For the rest of the day verify reports EXPIRED_TOKEN and the refresh token still works.
        RedisUtil.redisTemplate.opsForValue().set(jatkey, "0");
        RedisUtil.redisTemplate.expire(jatkey, tokenConfig.getRemind(), TimeUnit.SECONDS);


        String rtkey = appConfig.getRedisKey("refresh.token", token.getRefresh_token());
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "grant.type", "authorization_code");
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "client.id", clientId);
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "client.secret", clientSecret);
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "user.name", un);
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "access.token", redisToken);
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "refresh.token", token.getRefresh_token());

        RedisUtil.redisTemplate.expire(rtkey, tokenConfig.getRemind(), TimeUnit.SECONDS);

        // Authorization-code sessions are indexed under the username taken from the code record.
        String key = appConfig.getRedisKey("key", un);
        if (tokenConfig.getAuthorizationCode().isSingle() || singleEndedLogin(un, singleTag)) {
            cleanAndCacheKeys(key, atkey, rtkey);
        } else {
            cacheKeys(key, atkey, rtkey);
        }

        tagSavedToRedis(un, singleTag);

    }

    /*
     * 客户端模式
     */
    private void genTokenByClientCredentials(String clientId, String clientSecret, APIResult<TokenEntity> result, TokenEntity token, String singleTag) {
        // No user is involved here. The token is built with a null user, the hashes have no
        // user.name, and the keys are indexed and tagged by client id.
        if (!tokenConfig.getAuthorizationClient().isEnable()) {
            result.setState(StateEnum.ILLEGAL_GRANT_TYPE.getCode());
            throw new BaseException(StateEnum.ILLEGAL_GRANT_TYPE.getCode(), StateEnum.ILLEGAL_GRANT_TYPE.getText());
        }
        // A blank id or secret is reported with the EMPTY code, unlike the NO_COMPLETE code the
        // other grants use for the same case.
        if (StringUtil.isBlank(clientId) || StringUtil.isBlank(clientSecret)) {
            result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
            throw new BaseException(StateEnum.ILLEGAL_CLIENT_ID_SECRET_EMPTY.getCode(), StateEnum.ILLEGAL_CLIENT_ID_SECRET_EMPTY.getText());
        }

        // The client must pass the SSO scope check and the client grant check before any token is
        // minted.
        validateScope(clientId, clientSecret, Scope.SSO.getValue());
        validateGrantType(clientId, clientSecret, GrantType.CLIENT.getValue());
        String jti = UniqueIdUtil.getId();
        token.setAccess_token(createToken(new ContextDTO(jti, "client_credentials", clientId, null)));
        token.setExpires_in(tokenConfig.getExpires());
        token.setRefresh_token(uuid());
        token.setRemind_in(tokenConfig.getRemind());

        String redisToken = TokenUtil.createTokenRedisKeyPrefix(tokenConfig.getJwt(), token.getAccess_token(), jti);
        String atkey = appConfig.getRedisKey("access.token", redisToken);
        RedisUtil.redisTemplate.opsForHash().put(atkey, "grant.type", "client_credentials");
        RedisUtil.redisTemplate.opsForHash().put(atkey, "client.id", clientId);
        RedisUtil.redisTemplate.opsForHash().put(atkey, "client.secret", clientSecret);
        RedisUtil.redisTemplate.opsForHash().put(atkey, "refresh.token", token.getRefresh_token());
        RedisUtil.redisTemplate.opsForHash().put(atkey, "access.token", redisToken);
        RedisUtil.redisTemplate.expire(atkey, tokenConfig.getExpires(), TimeUnit.SECONDS);

        String jatkey = appConfig.getRedisKey("access.token", redisToken, "0");
        RedisUtil.redisTemplate.opsForValue().set(jatkey, "0");
        RedisUtil.redisTemplate.expire(jatkey, tokenConfig.getRemind(), TimeUnit.SECONDS);

        String rtkey = appConfig.getRedisKey("refresh.token", token.getRefresh_token());
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "grant.type", "client_credentials");
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "client.id", clientId);
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "client.secret", clientSecret);
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "access.token", redisToken);
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "refresh.token", token.getRefresh_token());
        RedisUtil.redisTemplate.expire(rtkey, tokenConfig.getRemind(), TimeUnit.SECONDS);

        String key = appConfig.getRedisKey("key", clientId);
        if (tokenConfig.getAuthorizationClient().isSingle() || singleEndedLogin(clientId, singleTag)) {
            cleanAndCacheKeys(key, atkey, rtkey);
        } else {
            cacheKeys(key, atkey, rtkey);
        }

        tagSavedToRedis(clientId, singleTag);
    }

    /*
     * 密码模式
     */
    private void genTokenByPasswordCredentials(String clientId, String clientSecret, String username
            , String password, String captcha, String phoneCaptcha, String loginState, String requestId, String captchaType, APIResult<TokenEntity> result, TokenEntity token, String singleTag) {
        // The user can be identified in three ways: a one-time login state, an SMS code, or
        // username and password with an optional captcha. All three end in loginUser, and issuing
        // then proceeds the same way.
        if (!tokenConfig.getAuthorizationPassword().isEnable()) {
            result.setState(StateEnum.ILLEGAL_GRANT_TYPE.getCode());
            throw new BaseException(StateEnum.ILLEGAL_GRANT_TYPE.getCode(), StateEnum.ILLEGAL_GRANT_TYPE.getText());
        }

        if (StringUtil.isBlank(clientId) || StringUtil.isBlank(clientSecret)) {
            result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
            throw new BaseException(StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE.getCode(), StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE.getText());
        }

        // A login state replaces username and password entirely; without one, both must be
        // non-blank. Example: loginState "x" with a blank password passes this check, while a
        // blank loginState with a blank password fails with ILLEGAL_ACCOUNT_PASSWORD.
        if (StringUtil.isBlank(loginState) && (StringUtil.isBlank(username) || StringUtil.isBlank(password))) {
            result.setState(StateEnum.ILLEGAL_ACCOUNT_PASSWORD.getCode());
            throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_OR_PASSWORD_EMPTY.getCode(), StateEnum.ILLEGAL_ACCOUNT_OR_PASSWORD_EMPTY.getText());
        }

        validateScope(clientId, clientSecret, Scope.SSO.getValue());
        validateGrantType(clientId, clientSecret, GrantType.PASSWORD.getValue());

        //校验并获取账户
        if (StringUtil.isNotBlank(loginState)) {
            // The login.state string key is single-use. Its value is the username, and the key is
            // deleted once read, so replaying the same state fails with ILLEGAL_LOGIN_STATE.
            String lskey = appConfig.getRedisKey("login.state", loginState);
            Boolean hasLsKey = RedisUtil.redisTemplateString.hasKey(lskey);
            hasLsKey = Optional.ofNullable(hasLsKey).orElse(false);
            if (!hasLsKey) {
                result.setState(StateEnum.ILLEGAL_LOGIN_STATE.getCode());
                throw new BaseException(StateEnum.ILLEGAL_LOGIN_STATE.getCode(), StateEnum.ILLEGAL_LOGIN_STATE.getText());
            }

            username = RedisUtil.redisTemplateString.opsForValue().get(lskey);
            if (StringUtil.isBlank(username)) {
                result.setState(StateEnum.ILLEGAL_LOGIN_STATE.getCode());
                throw new BaseException(StateEnum.ILLEGAL_LOGIN_STATE.getCode(), StateEnum.ILLEGAL_LOGIN_STATE.getText());
            }
            RedisUtil.redisTemplateString.delete(lskey);
            // On this path loginUser receives the configured request secret value instead of a
            // user-supplied password.
            password = secrectConfig.getRequestSecretValue();
        } else {
            // captchaOpenStatus reports the configured captcha setting to the client, and the
            // branch below may raise it to true.
            boolean captchaOpenStatus = userConfig.getCaptcha().isEnabled();
            result.addVariable("captchaOpenStatus", captchaOpenStatus);
            // A non-blank SMS code is checked by SmsUtil for this username. Then, as with a login
            // state, the request secret value goes to loginUser, and the picture captcha is not
            // checked.
            if (StringUtil.isNotBlank(phoneCaptcha)) {
                SmsUtil.validateCaptcha(appConfig, username, phoneCaptcha);
                password = secrectConfig.getRequestSecretValue();
            } else {
                //读取当前请求IP对应的验证码标记
                String captchaKey = appConfig.getRedisKey("login.captcha", RequestUtil.getIpAddr(RequestContext.getHttpServletRequest()));
                // The captcha marker is keyed by the client IP address from the current request.
                String userCaptcha = RedisUtil.redisTemplateString.opsForValue().get(captchaKey);
                // A captcha is demanded when it is globally enabled, or when force mode is on and
                // this IP has a marker. With both off, the password is checked without any
                // captcha.
                if (captchaOpenStatus || (userConfig.getCaptcha().isForceEnabled() && StringUtil.isNotBlank(userCaptcha))) {
                    result.addVariable("captchaOpenStatus", true);
                    //后台配置是否开启验证码，不开启则无需校验,开启情况下，判断前台是否强制验证
                    CaptchaUtil.captcha(userConfig, appConfig, requestId, username, captcha, captchaType);
                }
            }
        }
        // An empty result from loginUser sets ILLEGAL_ACCOUNT_PASSWORD as the state, with the
        // incomplete-information code as the cause.
        PartyUserPo user = loginUser(new LoginVo(username, password, null, null));
        if (BeanUtils.isEmpty(user)) {
            result.setState(StateEnum.ILLEGAL_ACCOUNT_PASSWORD.getCode());
            throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_INCOMPLETE_INFORMATION.getCode(), StateEnum.ILLEGAL_ACCOUNT_INCOMPLETE_INFORMATION.getText());
        }

        // From here on, the account stored on the user replaces the submitted name for the token
        // records, the Redis index, the context and the terminal tag.
        username = user.getAccount();

        String jti = UniqueIdUtil.getId();
        token.setAccess_token(createToken(new ContextDTO(jti, "password_credentials", clientId, user)));
        token.setExpires_in(tokenConfig.getExpires());
        token.setRefresh_token(uuid());
        token.setRemind_in(tokenConfig.getRemind());

        if (tokenConfig.isResponseUid()) {
            token.setUid(user.getUserId());
        }

        if (contextEnable) {
            String systemId = this.getRequest().getHeader("X-Authorization-systemid");
            result.addVariable("systemId", systemId);
            String mobile = user.getMobile();
            result.addVariable("mobile", mobile);
            String email = user.getEmail();
            result.addVariable("email", email);
            APIResult<Map<String, Object>> contextResult = new APIResult<>();
            InnerContextUtil.createContextData(user.getTenantId(), systemId, username, contextResult, username, mobile, email);
            if (!contextResult.isSuccess()) {
                throw new BaseException(contextResult.getState(), contextResult.getCause());
            }
            result.addVariable("context", contextResult.getData());
        }

        String redisToken = TokenUtil.createTokenRedisKeyPrefix(tokenConfig.getJwt(), token.getAccess_token(), jti);
        String atkey = appConfig.getRedisKey("access.token", redisToken);
        RedisUtil.redisTemplate.opsForHash().put(atkey, "grant.type", "password_credentials");
        RedisUtil.redisTemplate.opsForHash().put(atkey, "user.name", username);
        // The user's stored password value is kept in both hashes. A later password refresh under
        // complex validation compares the SHA-256 of the supplied password against it.
        RedisUtil.redisTemplate.opsForHash().put(atkey, "password", user.getPassword());
        RedisUtil.redisTemplate.opsForHash().put(atkey, "client.id", clientId);
        RedisUtil.redisTemplate.opsForHash().put(atkey, "client.secret", clientSecret);
        RedisUtil.redisTemplate.opsForHash().put(atkey, "refresh.token", token.getRefresh_token());
        RedisUtil.redisTemplate.opsForHash().put(atkey, "access.token", redisToken);
        RedisUtil.redisTemplate.expire(atkey, tokenConfig.getExpires(), TimeUnit.SECONDS);

        //过期访问令牌
        String jatkey = appConfig.getRedisKey("access.token", redisToken, "0");
        RedisUtil.redisTemplate.opsForValue().set(jatkey, "0");
        RedisUtil.redisTemplate.expire(jatkey, tokenConfig.getRemind(), TimeUnit.SECONDS);

        String rtkey = appConfig.getRedisKey("refresh.token", token.getRefresh_token());
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "grant.type", "password_credentials");
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "user.name", username);
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "password", user.getPassword());
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "client.id", clientId);
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "client.secret", clientSecret);
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "access.token", redisToken);
        RedisUtil.redisTemplate.opsForHash().put(rtkey, "refresh.token", token.getRefresh_token());
        RedisUtil.redisTemplate.expire(rtkey, tokenConfig.getRemind(), TimeUnit.SECONDS);

        // Password sessions are indexed under the account; the clean variant applies when the
        // password grant is single or the terminal changed.
        String key = appConfig.getRedisKey("key", username);
        if (tokenConfig.getAuthorizationPassword().isSingle() || singleEndedLogin(username, singleTag)) {
            cleanAndCacheKeys(key, atkey, rtkey);
        } else {
            cacheKeys(key, atkey, rtkey);
        }

        tagSavedToRedis(username, singleTag);
    }

    /**
     * Resolves a presented token to its owner without throwing. The data is the username for user
     * grants or the client id for client grants, with grant.type and clientId variables added; any
     * failure becomes a state code with a cause. It does no tenant data-source switch and returns
     * no context.
     */
    @Override
    @ApiOperation(value = "校验令牌", notes = "传入令牌")
    public APIResult<String> verify(@ApiParam(name = "access_token", value = "访问令牌", required = true) @RequestParam(name = "access_token", required = true) String accessToken) {
        if (logger.isDebugEnabled()) {
            logger.debug("verify access_token");
        }
        APIResult<String> result = new APIResult<>();
        try {
            // The presented token is converted to the same Redis form the issuing methods used,
            // based on the token and client-encryption settings.
            accessToken = TokenUtil.createTokenRedisKeyPrefix(tokenConfig.getJwtType(), tokenConfig.getJwtEncryptName(), tokenConfig.getIvKey(), tokenConfig.getPrivateKey(), tokenConfig.getPublicKey(),
                    tokenConfig.getJwt(), tokenConfig.getJwtSecret(), userConfig.getClientEncrypt().getEncryptName(), userConfig.getClientEncrypt().getIvKey(),
                    userConfig.getClientEncrypt().getPrivateKey(), userConfig.getClientEncrypt().getPublicKey(), accessToken, tokenConfig.getJwtLeewaySeconds(),
                    tokenConfig.getIssuer(), tokenConfig.getSecret());
            String atkey = appConfig.getRedisKey("access.token", accessToken);
            String jatkey = appConfig.getRedisKey("access.token", accessToken, "0");

            Boolean hasAtKey = RedisUtil.redisTemplate.hasKey(atkey);
            Boolean hasJatKey = RedisUtil.redisTemplate.hasKey(jatkey);
            if (logger.isDebugEnabled()) {
                logger.debug("verify accessToken, atkey has {}, jatkey has {}.", hasAtKey, hasJatKey);
            }
            hasAtKey = Optional.ofNullable(hasAtKey).orElse(false);
            hasJatKey = Optional.ofNullable(hasJatKey).orElse(false);
            // When the hash is gone there are three outcomes. If the "0" marker remains, the token
            // merely expired. If a login.temporary key exists for it, ILLEGAL_LIMIT_STATE is
            // returned without an exception or cause. Otherwise the result is ILLEGAL_TOKEN.
            if (!hasAtKey) {
                if (hasJatKey) {
                    result.setState(StateEnum.EXPIRED_TOKEN.getCode());
                    throw new BaseException(StateEnum.EXPIRED_TOKEN.getCode(), StateEnum.EXPIRED_TOKEN.getText());
                }

                Boolean hasKey = RedisUtil.redisTemplate.hasKey(appConfig.getRedisKey("login.temporary", accessToken));
                hasKey = Optional.ofNullable(hasKey).orElse(false);
                if (hasKey) {
                    result.setState(StateEnum.ILLEGAL_LIMIT_STATE.getCode());
                    return result;
                }

                result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
                throw new BaseException(StateEnum.ILLEGAL_TOKEN.getCode(), StateEnum.ILLEGAL_TOKEN.getText());
            }

            Object gtObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "grant.type");
            // A missing grant.type becomes an empty string, which falls to the final else as
            // ILLEGAL_GRANT_TYPE.
            gtObject = Optional.ofNullable(gtObject).orElse("");
            String gt = gtObject.toString();
            Object unObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "user.name");
            Object cidObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "client.id");
            result.addVariable("grant.type", gt);
            // Both user grants resolve to the stored username; the client id is added as a
            // variable.
            if ("authorization_code".equalsIgnoreCase(gt) || "password_credentials".equalsIgnoreCase(gt)) {
                String un = unObject.toString();
                result.setData(un);
                result.addVariable("clientId", cidObject);

                //验证该用户信息状态，是否被停用、锁定等
                DefaultPartyUserPo defaultPartyUserPo = defaultPartyUserRepository.getByAccount4Cache(un);
                // mobile and email are empty strings when the account is absent from the cache.
                // The status checks are then skipped, so the token still verifies.
                result.addVariable("mobile", defaultPartyUserPo != null ? defaultPartyUserPo.getMobile() : "");
                result.addVariable("email", defaultPartyUserPo != null ? defaultPartyUserPo.getEmail() : "");
                // Each disallowed status throws a specific account exception, and the catch turns
                // it into ILLEGAL_TOKEN with that exception as the cause. Example: a status
                // matching UserStatus.LOCKED throws LockedAccountException and the state becomes
                // ILLEGAL_TOKEN, although the hash still exists. The status comes from the
                // employee record with the user's id.
                if (defaultPartyUserPo != null) {
                    String status = partyEmployeeRepository.get(defaultPartyUserPo.getId()).getStatus();
                    if (UserStatus.INACTIVE.getValue().equalsIgnoreCase(status)) {
                        throw new InactiveException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.inactive"));
                    } else if (UserStatus.LOCKED.getValue().equalsIgnoreCase(status)) {
                        throw new LockedAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.locked"));
                    } else if (UserStatus.EXPIRED.getValue().equalsIgnoreCase(status)) {
                        throw new ExpiredAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.expired"));
                    } else if (UserStatus.DISABLED.getValue().equalsIgnoreCase(status)) {
                        throw new DisabledAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.disabled"));
                    } else if (UserStatus.DELETED.getValue().equalsIgnoreCase(status)) {
                        throw new UnknownAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.deleted"));
                    }
                }
            } else if ("client_credentials".equalsIgnoreCase(gt)) {
                // Client tokens resolve to the stored client id and skip all account status
                // checks.
                String cid = cidObject.toString();
                result.setData(cid);
                result.addVariable("clientId", cidObject);
            } else {
                result.setState(StateEnum.ILLEGAL_GRANT_TYPE.getCode());
                throw new BaseException(StateEnum.ILLEGAL_GRANT_TYPE.getCode(), StateEnum.ILLEGAL_GRANT_TYPE.getText());
            }
        } catch (Exception e) {
            // The state is replaced only while still SUCCESS, so EXPIRED_TOKEN or
            // ILLEGAL_GRANT_TYPE set before a throw survive.
            if (StateEnum.SUCCESS.getCode() == result.getState())
                result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
            result.setCause(ExceptionUtil.analysisCause(e));

            logger.error("access token failed:", e);
        }
        return result;
    }

    /**
     * Same lookup and outcomes as the single-argument verify, with three additions. The status is
     * read under the header tenant's data source, systemId is always returned, and context data
     * can be returned or cached on request.
     */
    @Override
    @ApiOperation(value = "校验令牌", notes = "传入令牌")
    public APIResult<String> verify(@ApiParam(name = "access_token", value = "访问令牌", required = true) @RequestParam(name = "access_token", required = true) String accessToken
            , @ApiParam(name = "needContext", value = "是否返回上下文", required = false) @RequestParam(name = "needContext", required = false, defaultValue = "false") boolean needContext
            , @ApiParam(name = "lightContext", value = "是否精简后再返回上下文", required = false) @RequestParam(name = "lightContext", required = false, defaultValue = "false") boolean lightContext
            , @ApiParam(name = "X-Authorization-tenantid", value = "租户ID", required = false) @RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId) {
        if (logger.isDebugEnabled()) {
            logger.debug("verify access_token");
        }
        APIResult<String> result = new APIResult<>();
        try {
            accessToken = TokenUtil.createTokenRedisKeyPrefix(tokenConfig.getJwtType(), tokenConfig.getJwtEncryptName(), tokenConfig.getIvKey(), tokenConfig.getPrivateKey(), tokenConfig.getPublicKey(),
                    tokenConfig.getJwt(), tokenConfig.getJwtSecret(), userConfig.getClientEncrypt().getEncryptName(), userConfig.getClientEncrypt().getIvKey(),
                    userConfig.getClientEncrypt().getPrivateKey(), userConfig.getClientEncrypt().getPublicKey(), accessToken, tokenConfig.getJwtLeewaySeconds(),
                    tokenConfig.getIssuer(), tokenConfig.getSecret());
            String atkey = appConfig.getRedisKey("access.token", accessToken);
            String jatkey = appConfig.getRedisKey("access.token", accessToken, "0");

            Boolean hasAtKey = RedisUtil.redisTemplate.hasKey(atkey);
            Boolean hasJatKey = RedisUtil.redisTemplate.hasKey(jatkey);
            if (logger.isDebugEnabled()) {
                logger.debug("verify accessToken, atkey has {}, jatkey has {}.", hasAtKey, hasJatKey);
            }
            hasAtKey = Optional.ofNullable(hasAtKey).orElse(false);
            hasJatKey = Optional.ofNullable(hasJatKey).orElse(false);
            if (!hasAtKey) {
                if (hasJatKey) {
                    result.setState(StateEnum.EXPIRED_TOKEN.getCode());
                    throw new BaseException(StateEnum.EXPIRED_TOKEN.getCode(), StateEnum.EXPIRED_TOKEN.getText());
                }

                Boolean hasKey = RedisUtil.redisTemplate.hasKey(appConfig.getRedisKey("login.temporary", accessToken));
                hasKey = Optional.ofNullable(hasKey).orElse(false);
                if (hasKey) {
                    result.setState(StateEnum.ILLEGAL_LIMIT_STATE.getCode());
                    return result;
                }

                result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
                throw new BaseException(StateEnum.ILLEGAL_TOKEN.getCode(), StateEnum.ILLEGAL_TOKEN.getText());
            }

            Object gtObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "grant.type");
            gtObject = Optional.ofNullable(gtObject).orElse("");
            String gt = gtObject.toString();
            Object unObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "user.name");
            Object cidObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "client.id");
            result.addVariable("grant.type", gt);

            // systemId comes from the X-Authorization-systemid header and is added for every grant
            // type, client tokens included.
            String systemId = this.getRequest().getHeader("X-Authorization-systemid");
            result.addVariable("systemId", systemId);

            if ("authorization_code".equalsIgnoreCase(gt) || "password_credentials".equalsIgnoreCase(gt)) {
                String un = unObject.toString();
                String mobile = "";
                String email = "";
                result.setData(un);
                result.addVariable("clientId", cidObject);
                try {
                    // With tenants enabled, the tenant object for the header's tenant id is forced
                    // into TenantContext. When a real data-source alias exists, the source is
                    // switched so the account and employee reads hit that tenant's schema.
                    if (TenantUtil.isTenantEnabled()) {
                        //解析租户id，获取租户数据源，设置到上下文中
                        TenantContext.forceTenantObject(TenantQueryUtil.get(tenantId));
                        String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(tenantId, TenantUtil.getProviderId());
                        if (StringUtil.isNotBlank(dsAlias)) {
                            DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
                        }
                    }
                    //验证该用户信息状态，是否被停用、锁定等
                    DefaultPartyUserPo defaultPartyUserPo = defaultPartyUserRepository.getByAccount4Cache(un);
                    mobile = defaultPartyUserPo != null ? defaultPartyUserPo.getMobile() : "";
                    result.addVariable("mobile", mobile);
                    email = defaultPartyUserPo != null ? defaultPartyUserPo.getEmail() : "";
                    result.addVariable("email", email);
                    if (defaultPartyUserPo != null) {
                        String status = partyEmployeeRepository.get(defaultPartyUserPo.getId()).getStatus();
                        if (UserStatus.INACTIVE.getValue().equalsIgnoreCase(status)) {
                            throw new InactiveException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.inactive"));
                        } else if (UserStatus.LOCKED.getValue().equalsIgnoreCase(status)) {
                            throw new LockedAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.locked"));
                        } else if (UserStatus.EXPIRED.getValue().equalsIgnoreCase(status)) {
                            throw new ExpiredAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.expired"));
                        } else if (UserStatus.DISABLED.getValue().equalsIgnoreCase(status)) {
                            throw new DisabledAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.disabled"));
                        } else if (UserStatus.DELETED.getValue().equalsIgnoreCase(status)) {
                            throw new UnknownAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.deleted"));
                        }
                    }

                } catch (Exception e) {
                    throw e;
                } finally {
                    // Runs on every exit from the try, including the status exceptions. It resets
                    // the data source to TenantContext's own alias and clears the forced tenant,
                    // so later calls do not keep the switched source.
                    if (TenantUtil.isTenantEnabled()) {
                        DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
                        TenantContext.clearForceTenantObject();
                    }
                }
                //返回用户上下文
                if (needContext && !lightContext) {
                    // Context is built only when needContext is true and lightContext false, so
                    // lightContext true suppresses it entirely. It uses the header tenant id and
                    // the mobile and email read above.
                    APIResult<Map<String, Object>> contextResult = new APIResult<>();
                    InnerContextUtil.createContextData(tenantId, systemId, un, contextResult, un, mobile, email);
                    if (!contextResult.isSuccess()) {
                        throw new BaseException(contextResult.getState(), contextResult.getCause());
                    }
                    Map<String, Object> conextMap = contextResult.getData();

                    // In direct mode the context is cached in Redis instead of returned. The key
                    // has the form user.tenant.context, for example "admin.t1.context", and lives
                    // for getDirectMinutes() minutes.
                    if (tokenConfig.isDirect()) {
                        //进行一次redisCache
                        String key = StringUtil.build(un, ".", tenantId, ".context");
                        // With gzip on, the JSON is stored as UTF-8 gzipped bytes; otherwise the
                        // JSON string is stored as is.
                        if (tokenConfig.isDirectGzip()) {
                            byte[] bits = ZipUtil.gzip(JacksonUtil.toJsonString(conextMap), "UTF-8");
                            RedisUtil.redisTemplate.opsForValue().set(key, bits, tokenConfig.getDirectMinutes(), TimeUnit.MINUTES);
                        } else {
                            RedisUtil.redisTemplate.opsForValue().set(key, JacksonUtil.toJsonString(conextMap), tokenConfig.getDirectMinutes(), TimeUnit.MINUTES);
                        }
                    } else {
                        result.addVariable("context", conextMap);
                    }
                }
            } else if ("client_credentials".equalsIgnoreCase(gt)) {
                String cid = cidObject.toString();
                result.setData(cid);
                result.addVariable("clientId", cidObject);
            } else {
                result.setState(StateEnum.ILLEGAL_GRANT_TYPE.getCode());
                throw new BaseException(StateEnum.ILLEGAL_GRANT_TYPE.getCode(), StateEnum.ILLEGAL_GRANT_TYPE.getText());
            }
        } catch (Exception e) {
            if (StateEnum.SUCCESS.getCode() == result.getState())
                result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
            result.setCause(ExceptionUtil.analysisCause(e));

            logger.error("access token failed:", e);
        }
        return result;
    }

    /**
     * Lists issued tokens a page at a time for any caller holding a valid token. The underscore
     * header wins, and the hyphenated one is used only when the underscore header is blank.
     */
    @ApiOperation(value = "获取令牌列表", notes = "传入令牌参数")
    public APIResult<APIPageList<TokenVo>> query(@ApiParam(name = "X-Authorization-access_token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken
            , @ApiParam(name = "X-Authorization-access-token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal
            , @ApiParam(name = "request", value = "令牌参数(json格式)", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<APIPageList<TokenVo>> result = new APIResult<>();
        try {
            if (StringUtil.isBlank(accessToken)) {
                accessToken = accessTokenNomal;
            }
            APIResult<String> tokenResult = verify(accessToken);
            if (!tokenResult.isSuccess()) {
                result.setState(tokenResult.getState());
                result.setCause(I18nUtil.getMessage(StringUtil.build("state.", tokenResult.getState())));
                return result;
            }

            APIPageList<TokenVo> pageList = pageList(request);
            result.setData(pageList);
        } catch (Exception e) {
            // Unlike accessToken, any failure here overwrites the state with ERROR_SYSTEM_AUTH and
            // sets its message, whatever state was set before.
            result.setState(StateEnum.ERROR_SYSTEM_AUTH.getCode());
            result.setMessage(StateEnum.ERROR_SYSTEM_AUTH.getText());
            if (null != e) {
                result.setCause(ExceptionUtil.analysisCause(e));
                logger.error(e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Deletes the tokens listed in the body after verifying the caller. Type "token" treats
     * entries as Redis access-token values, type "refresh" as refresh tokens; types match
     * case-sensitively.
     */
    @ApiOperation(value = "令牌删除", notes = "传入令牌及类型")
    public APIResult<Void> remove(@ApiParam(name = "X-Authorization-access_token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken
            , @ApiParam(name = "X-Authorization-access-token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal
            , @ApiParam(name = "tokenParamVo", value = "令牌参数", required = true) @RequestBody(required = true) TokenParamVo tokenParamVo) {
        APIResult<Void> result = new APIResult<>();
        try {
            if (StringUtil.isBlank(accessToken)) {
                accessToken = accessTokenNomal;
            }
            APIResult<String> tokenResult = verify(accessToken);
            if (!tokenResult.isSuccess()) {
                result.setState(tokenResult.getState());
                result.setCause(I18nUtil.getMessage(StringUtil.build("state.", tokenResult.getState())));
                return result;
            }

            String redisToken = TokenUtil.createTokenRedisKeyPrefix(tokenConfig.getJwtType(), tokenConfig.getJwtEncryptName(), tokenConfig.getIvKey(), tokenConfig.getPrivateKey(), tokenConfig.getPublicKey(),
                    tokenConfig.getJwt(), tokenConfig.getJwtSecret(), userConfig.getClientEncrypt().getEncryptName(), userConfig.getClientEncrypt().getIvKey(), userConfig.getClientEncrypt().getPrivateKey(), userConfig.getClientEncrypt().getPublicKey(),
                    accessToken, tokenConfig.getJwtLeewaySeconds(), tokenConfig.getIssuer(), tokenConfig.getSecret());
            // A caller may not delete its own session. The list is rejected if it holds the
            // presented token, that token's Redis form, or the refresh token stored in the
            // caller's hash.
            if (tokenParamVo.getTokens().contains(accessToken) || tokenParamVo.getTokens().contains(redisToken)) {
                throw new BaseException(StateEnum.ILLEGAL_TOKEN_DELETE.getCode(), StateEnum.ILLEGAL_TOKEN_DELETE.getText());
            }
            String atkey = appConfig.getRedisKey("access.token", redisToken);
            Object accessTokenObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "refresh.token");
            if (null != accessTokenObject && tokenParamVo.getTokens().contains(accessTokenObject.toString())) {
                throw new BaseException(StateEnum.ILLEGAL_TOKEN_DELETE.getCode(), StateEnum.ILLEGAL_TOKEN_DELETE.getText());
            }

            // Each "token" entry is used directly as the access-token key suffix. The hash and its
            // "0" marker are removed but the paired refresh hash is kept, so its refresh token can
            // still mint a new access token.
            if ("token".equals(tokenParamVo.getType())) {
                for (String token : tokenParamVo.getTokens()) {
                    atkey = appConfig.getRedisKey("access.token", token);
                    accessTokenObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "refresh.token");

                    String jatkey = appConfig.getRedisKey("access.token", token, "0");

                    RedisUtil.redisTemplate.delete(atkey);
                    RedisUtil.redisTemplate.delete(jatkey);
                }
            } else if ("refresh".equals(tokenParamVo.getType())) {
                // Each "refresh" entry is followed to its access token, and the access hash, its
                // marker and the refresh hash are all deleted.
                for (String token : tokenParamVo.getTokens()) {
                    String rtkey = appConfig.getRedisKey("refresh.token", token);
                    accessTokenObject = RedisUtil.redisTemplate.opsForHash().get(rtkey, "access.token");
                    accessTokenObject = Optional.ofNullable(accessTokenObject).orElse("");

                    atkey = appConfig.getRedisKey("access.token", accessTokenObject.toString());
                    String jatkey = appConfig.getRedisKey("access.token", accessTokenObject.toString(), "0");

                    RedisUtil.redisTemplate.delete(atkey);
                    RedisUtil.redisTemplate.delete(jatkey);
                    RedisUtil.redisTemplate.delete(rtkey);
                }
            } else {
                throw new BaseException(StateEnum.ILLEGAL_TOKEN_TYPE_NOT_SUPPORT.getCode(), String.format(StateEnum.ILLEGAL_TOKEN_TYPE_NOT_SUPPORT.getText(), tokenParamVo.getType()), tokenParamVo.getType());
            }

        } catch (Exception e) {
            result.setState(StateEnum.ERROR_SYSTEM_AUTH.getCode());
            result.setMessage(StateEnum.ERROR_SYSTEM_AUTH.getText());
            if (null != e) {
                result.setCause(ExceptionUtil.analysisCause(e));
                logger.error(e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * The listing is built from refresh-token hashes only. Access tokens appear through the
     * access.token field each one points to.
     */
    private APIPageList<TokenVo> pageList(APIRequest request) {
        QueryFilter queryFilter = getQueryFilter(request);
        com.lc.ibps.components.cache.redis.RedisUtil redisUtil = com.lc.ibps.components.cache.redis.RedisUtil.Singleton.getInstance();
        // Collects every key under the refresh.token prefix, with Integer.MAX_VALUE as the limit.
        Set<String> refreshTokenKeys = redisUtil.findByPrefix(Integer.MAX_VALUE, appConfig.getRedisKey("refresh.token"));

        List<TokenVo> tokenList = list(redisUtil, queryFilter, refreshTokenKeys);
        APIPageList<TokenVo> pageList = getAPIPageList(tokenList);
        return pageList;
    }

    /**
     * Pages over the key set in its iteration order. The total in PageResult counts every key
     * found even though non-hash keys are skipped, so a page may hold fewer entries than pageSize.
     */
    private List<TokenVo> list(com.lc.ibps.components.cache.redis.RedisUtil redisUtil, QueryFilter queryFilter, Set<String> tokenKeys) {
        List<String> tokenKeyList = new ArrayList<>(tokenKeys);
        Page page = queryFilter.getPage();
        PageList<TokenVo> tokenList = new PageList<TokenVo>();
        PageResult pageResult = new PageResult(page.getPageNo(), page.getPageSize(), tokenKeys.size());
        tokenList.setPageResult(pageResult);
        int start = page.getStartIndex();
        int keySize = tokenKeyList.size();
        // A start beyond the key count returns the empty page with its page result already set.
        if (keySize < start)
            return tokenList;

        int pageSize = page.getPageSize();
        String key = null;
        TokenVo token = null;
        Calendar calendar = null;
        // Example: with 15 keys, start 10 and pageSize 10, the loop visits indices 10 to 14 and
        // stops at keySize.
        for (int i = start; i < (start + pageSize) && i < keySize; i++) {
            key = tokenKeyList.get(i);

            if (logger.isDebugEnabled())
                logger.debug("key={}", key);
            // The type may come back null; it is treated as NONE, so the key is skipped.
            DataType dataType = RedisUtil.redisTemplate.type(key);
            dataType = Optional.ofNullable(dataType).orElse(DataType.NONE);
            if (DataType.HASH.name().equals(dataType.name())) {
                Object grantTypeObject = RedisUtil.redisTemplate.opsForHash().get(key, "grant.type");
                Object usernameObject = RedisUtil.redisTemplate.opsForHash().get(key, "user.name");
                Object clientIdObject = RedisUtil.redisTemplate.opsForHash().get(key, "client.id");
                Object accessTokenObject = RedisUtil.redisTemplate.opsForHash().get(key, "access.token");
                Object refreshTokenObject = RedisUtil.redisTemplate.opsForHash().get(key, "refresh.token");
                token = new TokenVo();
                if (null != refreshTokenObject)
                    token.setRefreshToken(refreshTokenObject.toString());
                token.setRefreshTokenTtlSeconds(redisUtil.ttl(key));
                // The expiry date is now plus the TTL in milliseconds; a TTL of 3600 gives a date
                // one hour ahead. The 1000L factor keeps the product in long arithmetic.
                calendar = DateUtil.calendar(SystemClock.now() + token.getRefreshTokenTtlSeconds() * 1000L);
                token.setRefreshTokenTtlDate(calendar.getTime());
                // 获取授权类型 authorization_code ：授权码, password_credentials ：密码, client_credentials ：客户端
                grantTypeObject = Optional.ofNullable(grantTypeObject).orElse("");
                // Only an exact lower-case "client_credentials" counts as a client identity.
                // Anything else, an empty grant included, is listed as a user identity with the
                // username.
                if ("client_credentials".equals(grantTypeObject.toString())) {
                    token.setIdentityType(ApiGrantType.CLIENT.getValue());
                    token.setIdentity(clientIdObject.toString());
                } else {
                    token.setIdentityType(ApiGrantType.USER.getValue());
                    token.setIdentity(usernameObject.toString());
                }
                accessTokenObject = Optional.ofNullable(accessTokenObject).orElse("");
                String atkey = appConfig.getRedisKey("access.token", accessTokenObject.toString());
                Boolean hasAtKey = RedisUtil.redisTemplate.hasKey(atkey);
                hasAtKey = Optional.ofNullable(hasAtKey).orElse(false);
                // Access-token fields are filled only while that hash still exists, so an expired
                // access token paired with a live refresh token is listed without an access token.
                if (hasAtKey) {
                    token.setAccessToken(accessTokenObject.toString());
                    token.setAccessTokenTtlSeconds(redisUtil.ttl(atkey));
                    calendar = DateUtil.calendar(SystemClock.now() + token.getAccessTokenTtlSeconds() * 1000L);
                    token.setAccessTokenTtlDate(calendar.getTime());
                }
                tokenList.add(token);
            }
        }
        return tokenList;
    }

    /**
     * 单双端去重功能
     *
     * @param singleTag
     * @param result
     * @return
     */
    private String obtainSingleType(String singleTag, APIResult<TokenEntity> result) {
        // Accepts pc, default, app and system, case-insensitively, and returns the tag in the
        // caller's spelling, so "APP" stays "APP". A blank header becomes "default". Anything else
        // sets ILLEGAL_SINGLE_TAG_TYPE and throws.
        if (StringUtil.isNotBlank(singleTag)) {
            if (!singleTag.equalsIgnoreCase("pc") && !singleTag.equalsIgnoreCase("default") && !singleTag.equalsIgnoreCase("app") && !"system".equalsIgnoreCase(singleTag)) {
                result.setState(StateEnum.ILLEGAL_SINGLE_TAG_TYPE.getCode());
                throw new BaseException(StateEnum.ILLEGAL_SINGLE_TAG_TYPE.getCode(), StateEnum.ILLEGAL_SINGLE_TAG_TYPE.getText());
            }
        } else {
            singleTag = "default";
        }
        return singleTag;
    }

    /**
     * 单双端逻辑过滤辅助方法，true 为单端 false为不是单端
     *
     * @param un
     * @param singleTag
     * @return
     */
    private boolean singleEndedLogin(String un, String singleTag) {

        // A "system" login never triggers clearing and leaves the stored tag untouched.
        if (singleTag.equalsIgnoreCase("system")) {
            return false;
        }
        if (!multiTerminalLoginEnable) {
            return false;
        }
        boolean singleEndedLogin = false;
        // Reads the tag tagSavedToRedis stored for this account or client id. Returns true only
        // when that tag is non-blank and differs from the current one, and deletes the key
        // whenever it exists. Example: an earlier "pc" login stored "pc". A new "app" login sees
        // it and returns true, so the caller takes the clean branch, while a second "pc" login
        // returns false.
        String singleTypeRedisKey = appConfig.getRedisKey("single.type", un);
        Boolean hasKey = RedisUtil.redisTemplate.hasKey(singleTypeRedisKey);
        hasKey = Optional.ofNullable(hasKey).orElse(false);
        if (hasKey) {
            String singleTypeResult = RedisUtil.redisTemplateString.opsForValue().get(singleTypeRedisKey);
            if (StringUtil.isNotBlank(singleTypeResult) && !singleTag.equalsIgnoreCase(singleTypeResult)) {
                singleEndedLogin = true;
            }
            RedisUtil.redisTemplateString.delete(singleTypeRedisKey);
        }
        return singleEndedLogin;
    }

    /**
     * 请求到的单双端点操作，保存到redis 以此做对应的操作
     *
     * @param un        用户名
     * @param singleTag 单双端选项
     */
    private void tagSavedToRedis(String un, String singleTag) {
        // A "system" login never records a tag, so it neither affects later comparisons nor
        // replaces the tag of another terminal.
        if (singleTag.equalsIgnoreCase("system")) {
            return;
        }
        if (!multiTerminalLoginEnable || StringUtil.isBlank(un) || StringUtil.isBlank(singleTag)) {
            return;
        }
        // The tag expires after getAcexpires() seconds. Once it is gone, the next login is not
        // treated as a terminal change.
        RedisUtil.redisTemplateString.opsForValue().set(appConfig.getRedisKey("single.type", un), singleTag, tokenConfig.getAcexpires(), TimeUnit.SECONDS);
    }

}
