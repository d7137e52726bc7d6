/*
 * Spring service behind the OAuth server's self-registration, verification-code and password-reset
 * endpoints. Every method catches its own exceptions and reports them through the returned
 * APIResult, as a state code plus a cause, instead of throwing. Codes are checked against Redis
 * entries whose keys appConfig.getRedisKey builds from "register.mobile" plus a mobile number, or
 * from EMAIL_KEY plus an email address. So a send method must run before the matching register or
 * reset call, and that call deletes the entry once it succeeds. Accounts live in three places:
 * registration records (regDataRepository and regData), organisation users and employees, and
 * tenant users reached through SpiUserService. After a password changes, the user and token caches
 * are cleared through iUserService.
 */
package com.lc.ibps.cloud.oauth.server.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.api.org.exception.OrgException;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.string.StringValidator;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.util.CaptchaUtils;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.helper.RegDataToUser;
import com.lc.ibps.cloud.oauth.server.config.UserConfig;
import com.lc.ibps.cloud.oauth.server.context.InnerContextUtil;
import com.lc.ibps.cloud.oauth.server.util.SmsUtil;
import com.lc.ibps.cloud.oauth.server.util.UserUtil;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.redis.config.AppConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.components.mail.EmailUtil;
import com.lc.ibps.components.mail.model.Mail;
import com.lc.ibps.org.party.domain.PartyUser;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.org.party.repository.DefaultPartyUserRepository;
import com.lc.ibps.org.party.repository.PartyEmployeeRepository;
import com.lc.ibps.org.party.repository.PartyUserRepository;
import com.lc.ibps.org.spi.SpiUserService;
import com.lc.ibps.org.spi.SpiUserServiceUtil;
import com.lc.ibps.register.constants.RegDBConstants;
import com.lc.ibps.register.domain.RegData;
import com.lc.ibps.register.persistence.entity.RegDataPo;
import com.lc.ibps.register.repository.RegDataRepository;
import com.lc.ibps.register.vo.ChangePasswdVo;
import com.lc.ibps.register.vo.ResetPasswordVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 注册接口
 */
@Api(tags = "用户注册中心", value = "注册")
@Service
public class RegisterProvider extends GenericProvider implements IRegService {
    private static final Logger logger = LoggerFactory.getLogger(RegisterProvider.class);

    /**
     * Prefix for the Redis key of an emailed code. sendCaptcha writes it with a three-minute
     * lifetime; resetPasswd(ResetPasswordVo) reads and deletes it.
     */
    private static final String EMAIL_KEY = "register_email";

    /**
     * Builds every Redis key used here and is handed to SmsUtil when a text message is sent.
     */
    private AppConfig appConfig;

    /**
     * Only its clientEncrypt flag is read, and only by systemInfo.
     */
    private UserConfig userConfig;

    @Autowired
    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    @Autowired
    public void setUserConfig(UserConfig userConfig) {
        this.userConfig = userConfig;
    }

    /**
     * Used only to clear user and token caches after a password update, so stale credentials are
     * not served from cache.
     */
    private IUserService iUserService;

    /**
     * Read side for registration records: lookups by id or mobile and the existence check in
     * register.
     */
    private RegDataRepository regDataRepository;

    /**
     * Write side for registration records: create, password update and third-party binding
     * updates.
     */
    private RegData regData;

    /**
     * Loads organisation users by id in the forgotten-password reset.
     */
    private PartyUserRepository  partyUserRepository;

    /**
     * Persists the new password of an organisation user.
     */
    private PartyUser partyUser;

    /**
     * Finds employees by mobile or email. The reset and captcha flows use these queries to decide
     * whether an account exists.
     */
    private PartyEmployeeRepository partyEmployeeRepository;

    /**
     * Only used to switch its cache off and on around the non-tenant account lookup in
     * sendLoginCaptcha.
     */
    private DefaultPartyUserRepository defaultPartyUserRepository;

    @Autowired
    public void setDefaultPartyUserRepository(DefaultPartyUserRepository defaultPartyUserRepository) {
        this.defaultPartyUserRepository = defaultPartyUserRepository;
    }

    @Autowired
    public void setPartyEmployeeRepository(PartyEmployeeRepository partyEmployeeRepository) {
        this.partyEmployeeRepository = partyEmployeeRepository;
    }

    @Autowired
    public void setPartyUserRepository(PartyUserRepository partyUserRepository) {
        this.partyUserRepository = partyUserRepository;
    }

    @Autowired
    public void setPartyUser(PartyUser partyUser) {
        this.partyUser = partyUser;
    }

    @Autowired
    public void setRegData(RegData regData) {
        this.regData = regData;
    }

    @Autowired
    public void setRegDataRepository(RegDataRepository regDataRepository) {
        this.regDataRepository = regDataRepository;
    }

    @Autowired
    public void setiUserService(IUserService iUserService) {
        this.iUserService = iUserService;
    }

    /**
     * Returns three client-facing switches in one map: registration enabled, tenant mode enabled
     * and client-side encryption. Any failure is reported with the ERROR_BPMN state.
     */
    @ApiOperation(value="系统变量", notes = "系统变量")
    public APIResult<Map<String,Object>> systemInfo(){
        APIResult<Map<String,Object>> result = new APIResult<>();
        try {
            Map<String,Object> map = new HashMap<>();
            map.put("registerEnabled", RegDBConstants.REGISTER_ENABLED);
            map.put("tenantEnabled", TenantUtil.isTenantEnabled());
            map.put("clientEncrypt", userConfig.getClientEncrypt());
            result.setData(map);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * Reports the RegDBConstants.REGISTER_ENABLED flag. A failure sets a registration-status error
     * code and looks up its localized text under "state." followed by that code.
     */
    @ApiOperation(value = "是否注册模式", notes = "是否注册模式")
    public APIResult<Boolean> open() {
        APIResult<Boolean> result = new APIResult<>();
        try {
            result.setData(RegDBConstants.REGISTER_ENABLED);
        }catch (Exception e){
            result.setState(StateEnum.ILLEGAL_OBTAIN_REGISTRATION_STATUS.getCode());
            result.setCause(I18nUtil.getMessage(StringUtil.build("state.", result.getState()), ExceptionUtil.analysisCause(e)));
            logger.error("{}", e.getMessage(), e);
        }
        return result ;
    }

    /**
     * Reports whether tenant mode is on, with the same error handling as open but a tenant-mode
     * status code.
     */
    @ApiOperation(value = "是否租户模式", notes = "是否租户模式")
    public APIResult<Boolean> openTenant() {
        APIResult<Boolean> result = new APIResult<>();
        try {
            result.setData(TenantUtil.isTenantEnabled());
        }catch (Exception e){
            result.setState(StateEnum.ILLEGAL_OBTAIN_TENANT_MODE_STATUS.getCode());
            result.setCause(I18nUtil.getMessage(StringUtil.build("state.", result.getState()), ExceptionUtil.analysisCause(e)));
            logger.error("{}", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Returns the registration record for a mobile number. The data stays unset when registration
     * is disabled, or when the repository returns nothing.
     */
    @ApiOperation(value = "获取注册信息", notes = "获取注册信息")
    public APIResult<RegDataPo> get(@ApiParam(name = "mobile", value = "手机号码", required = true) @RequestParam(name = "mobile", required = true) String mobile) {
        APIResult<RegDataPo> result = new APIResult<>();
        try {
            // With registration off, no lookup happens and the result is a success with no data.
            if(RegDBConstants.REGISTER_ENABLED) {
                RegDataPo regDataPo = regDataRepository.getByMobile(mobile);
                result.setData(regDataPo);
            }
        }catch (Exception e){
            result.setState(StateEnum.ILLEGAL_OBTAIN_REGISTRATION_STATUS.getCode());
            result.setCause(I18nUtil.getMessage(StringUtil.build("state.", result.getState()), ExceptionUtil.analysisCause(e)));
            logger.error("{}", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Changes the password of a registration record after checking the old password. All three
     * password fields arrive encrypted by the client and are decrypted first.
     */
    @ApiOperation(value = "修改密码", notes = "修改密码", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value="Y")))
    @Signature
    public APIResult<Void> changePassword(@ApiParam(name = "changePasswdVo", value = "用户修改密码对象", required = true) @RequestBody(required = true)ChangePasswdVo changePasswdVo) {
        APIResult<Void> result = new APIResult<>();
        try {
            // Only the first id is used; further ids in the array are ignored.
            String[] userIds = changePasswdVo.getUserIds();
            String primitivePassword = EncryptUtil.decryptPassword(changePasswdVo.getPrimitivePassword());
            String newPassword = EncryptUtil.decryptPassword(changePasswdVo.getNewPassword());
            String repeatPassword = EncryptUtil.decryptPassword(changePasswdVo.getRepeatPassword());
            // The stored value is compared against the SHA-256 of the decrypted old password, so
            // the old password is hashed here before comparing.
            String enPassword = EncryptUtil.encryptSha256(primitivePassword);
            RegDataPo regPo = regDataRepository.get(userIds[0]);
            // Checks run in a fixed order: wrong old password, then a mismatched repeat, then a
            // new password equal to the old one. The first failure decides the message returned.
            if (!enPassword.equals(regPo.getPassWd())) {
                throw new OrgException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.changePassword.ex.incorrect"));
            }
            if (!newPassword.equals(repeatPassword)) {
                throw new OrgException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.changePassword.ex.notEqual"));
            }
            if (primitivePassword.equals(newPassword)) {
                throw new OrgException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.changePassword.ex.equal"));
            }
            // The decrypted new password goes into the record, and regData.updatePasswd persists
            // it.
            regPo.setPassWd(newPassword);
            regData.updatePasswd(regPo);
            // 清除用户缓存数据
            iUserService.cleanUserCache(ContextUtil.getCurrentAccessToken(), ContextUtil.getCurrentAccessToken(), regPo.getId());
            iUserService.cleanTokenCache(ContextUtil.getCurrentAccessToken(), ContextUtil.getCurrentAccessToken(), regPo.getId());
        } catch (OrgException e) {
            // OrgException messages were already localized when thrown, so they become the cause
            // as they are, under the password-change state code.
            result.setState(StateEnum.ILLEGAL_USER_MODIFY_PASSWORD.getCode());
            result.setCause(e.getMessage());
            logger.error("{}", e.getMessage(), e);
        } catch (Exception e) {
            // Keeps a state set earlier in the method and only falls back to the generic
            // password-change error when none was set.
            if (StateEnum.SUCCESS.getCode() == result.getState()) {
                result.setState(StateEnum.ILLEGAL_USER_MODIFY_PASSWORD.getCode());
            }
            result.setCause(I18nUtil.getMessage(StringUtil.build("state.", result.getState()), ExceptionUtil.analysisCause(e)));
            logger.error("{}", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Registers a user after checking the SMS code stored for the mobile number. The record's
     * password arrives encrypted and is decrypted before anything is written.
     */
    @ApiOperation(value="注册", notes = "传入注册对象", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value="Y")))
    @Signature
    public APIResult<Void> register(@ApiParam(name = "regDataPo", value = "用户注册对象", required = true) @RequestBody(required = true) RegDataPo regDataPo) {
        APIResult<Void> result = new APIResult<>();
        try{
            // A null code from the client never matches, because equalsIgnoreCase(null) is false,
            // so it fails with ILLEGAL_VALID_CODE rather than the expired error.
            String code = regDataPo.getValidCode();
            String validCode = RedisUtil.redisTemplateString.opsForValue().get(appConfig.getRedisKey("register.mobile", regDataPo.getMobile()));
			// A missing Redis entry means no code was sent or it has expired. The state is set
			// before throwing, so the catch block keeps this specific code instead of the generic
			// registration error.
			if(validCode == null) {
                result.setState(StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getCode());
                throw new BaseException(StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getCode(),
                        StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getText());
            }
			// Codes are compared case-insensitively; for example, stored "a1b2" accepts a
			// submitted "A1B2".
			if(!validCode.equalsIgnoreCase(code)) {
                result.setState(StateEnum.ILLEGAL_VALID_CODE.getCode());
                throw new BaseException(StateEnum.ILLEGAL_VALID_CODE.getCode(), StateEnum.ILLEGAL_VALID_CODE.getText());
            }
            regDataPo.setPassWd(EncryptUtil.decryptPassword(regDataPo.getPassWd()));
            // The result is named isAdd and decides, for DingTalk and WeChat sources, whether to
            // create a record (true) or update the existing one's binding (false).
            boolean isAdd = regDataRepository.isExist(regDataPo);
            // Source names are matched ignoring case; any source other than these two always
            // creates a new record.
            if("dingtalk".equalsIgnoreCase(regDataPo.getSource())){
                if(isAdd) {
                    this.regData.create(regDataPo);
                } else {
                    this.regData.updateDingtalk(regDataPo);
                }
            } else if ("wechat_open".equalsIgnoreCase(regDataPo.getSource())) {
                if(isAdd) {
                    this.regData.create(regDataPo);
                } else {
                    this.regData.updateWechat(regDataPo);
                }
            } else {
                this.regData.create(regDataPo);
            }
            // The code is deleted only after a successful write. A failed attempt leaves it in
            // Redis, so the user can retry until it expires.
            RedisUtil.redisTemplateString.delete(appConfig.getRedisKey("register.mobile", regDataPo.getMobile()));
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.register"));
        } catch (Exception e) {
            if (StateEnum.SUCCESS.getCode() == result.getState()) {
                result.setState(StateEnum.ILLEGAL_USER_REGISTRATION.getCode());
            }
            result.setCause(I18nUtil.getMessage(StringUtil.build("state.", result.getState()), ExceptionUtil.analysisCause(e)));
            logger.error("{}", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Resets a registration record's password by mobile number once the SMS code checks out. It
     * follows the same code checks as register.
     */
    @ApiOperation(value="重置密码-用户注册使用", notes = "传入注册对象", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value="Y")))
    @Signature
    public APIResult<Void> resetPasswd(@ApiParam(name = "regDataPo", value = "用户注册对象", required = true) @RequestBody(required = true) RegDataPo regDataPo) {
        APIResult<Void> result = new APIResult<>();
        try{
            String code = regDataPo.getValidCode();
            String validCode = RedisUtil.redisTemplateString.opsForValue().get(appConfig.getRedisKey("register.mobile", regDataPo.getMobile()));
            if(validCode == null) {
                result.setState(StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getCode());
                throw new BaseException(StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getCode(),
                        StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getText());
            }
            if(!validCode.equalsIgnoreCase(code)) {
                result.setState(StateEnum.ILLEGAL_VALID_CODE.getCode());
                throw new BaseException(StateEnum.ILLEGAL_VALID_CODE.getCode(), StateEnum.ILLEGAL_VALID_CODE.getText());
            }
            // The record is looked up by mobile, not by the submitted id. If no record exists, the
            // next line fails and the generic reset error is reported.
            RegDataPo po =regDataRepository.getByMobile(regDataPo.getMobile());
            po.setPassWd(EncryptUtil.decryptPassword(regDataPo.getPassWd()));
            regData.updatePasswd(po);
            // The code is removed before the caches are cleared, so a cache failure after this
            // point still leaves the code used up.
            RedisUtil.redisTemplateString.delete(appConfig.getRedisKey("register.mobile", po.getMobile()));
            //清除用户缓存
            iUserService.cleanUserCache(ContextUtil.getCurrentAccessToken(), ContextUtil.getCurrentAccessToken(), po.getId());
            iUserService.cleanTokenCache(ContextUtil.getCurrentAccessToken(), ContextUtil.getCurrentAccessToken(), po.getId());
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.resetPasswd"));
        } catch (Exception e) {
            if (StateEnum.SUCCESS.getCode() == result.getState()) {
                result.setState(StateEnum.ILLEGAL_PASSWORD_RESET.getCode());
            }
            result.setCause(I18nUtil.getMessage(StringUtil.build("state.", result.getState()), ExceptionUtil.analysisCause(e)));
            logger.error("{}", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Forgotten-password reset from the login page for organisation users, verified by a code sent
     * to either a mobile number or an email address.
     */
    @ApiOperation(value="重置密码-登陆界面忘了密码", notes = "传入重置对象", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value="Y")))
    @Signature
    public APIResult<Void> resetPasswd(@ApiParam(name = "resetPasswordVo", value = "用户重置密码对象", required = true) @RequestBody(required = true)ResetPasswordVo resetPasswordVo) {
        APIResult<Void> result = new APIResult<>();
        try{
            String code = resetPasswordVo.getValidCode();
            String validCode = null;
            // Mobile wins whenever both are given. The same priority is used again for the
            // employee lookup and the key deletion, so the entry read here is the one removed
            // later.
            if(StringUtil.isNotBlank(resetPasswordVo.getMobile())) {
                validCode = RedisUtil.redisTemplateString.opsForValue().get(appConfig.getRedisKey("register.mobile", resetPasswordVo.getMobile()));
            } else if(StringUtil.isNotBlank(resetPasswordVo.getEmail())) {
                validCode = RedisUtil.redisTemplateString.opsForValue().get(appConfig.getRedisKey(EMAIL_KEY, resetPasswordVo.getEmail()));
            } else {
                result.setState(StateEnum.ERROR_SAAS_REGISTER_MISSING_PARAMETER_PHONE_NUMBER_OR_EMAIL.getCode());
                throw new BaseException(StateEnum.ERROR_SAAS_REGISTER_MISSING_PARAMETER_PHONE_NUMBER_OR_EMAIL.getCode(),
                        StateEnum.ERROR_SAAS_REGISTER_MISSING_PARAMETER_PHONE_NUMBER_OR_EMAIL.getText());
            }
            // Reached only when a mobile or email was supplied. The missing-parameter case has
            // already thrown with its own state code.
            if(validCode == null) {
                result.setState(StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getCode());
                throw new BaseException(StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getCode(),
                        StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getText());
            }
            if(!validCode.equalsIgnoreCase(code)) {
                result.setState(StateEnum.ILLEGAL_VALID_CODE.getCode());
                throw new BaseException(StateEnum.ILLEGAL_VALID_CODE.getCode(), StateEnum.ILLEGAL_VALID_CODE.getText());
            }
            // Limited to one row, so if several employees share the mobile or email, only the
            // first one returned gets its password reset.
            QueryFilter queryFilter = new DefaultQueryFilter();
            //只取一个
            queryFilter.setPageLimitOne();
            if(StringUtil.isNotBlank(resetPasswordVo.getMobile())) {
                queryFilter.addFilterWithRealValue("MOBILE_",resetPasswordVo.getMobile(),resetPasswordVo.getMobile(), QueryOP.EQUAL);
            } else if(StringUtil.isNotBlank(resetPasswordVo.getEmail())) {
                queryFilter.addFilterWithRealValue("EMAIL_",resetPasswordVo.getEmail(),resetPasswordVo.getEmail(), QueryOP.EQUAL);
            }
            List<PartyEmployeePo> employees =   partyEmployeeRepository.query(queryFilter);
            if(BeanUtils.isEmpty(employees)) {
                throw new OrgException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.sendSms.ex.notExist"));
            }
            // The employee's id is used directly as the user id to load the party user, so the two
            // must share an id for the lookup to find the account.
            String userId = employees.get(0).getId();
            PartyUserPo po = partyUserRepository.get(userId);
            // The decrypted password is set on the loaded user, and partyUser.updatePassword
            // persists it.
            po.setPassword(EncryptUtil.decryptPassword(resetPasswordVo.getPassWd()));
            partyUser.updatePassword(po);
            // Deletes the mobile key or the email key, following the same priority used when the
            // code was read.
            if(StringUtil.isNotBlank(resetPasswordVo.getMobile())) {
                RedisUtil.redisTemplateString.delete(appConfig.getRedisKey("register.mobile", resetPasswordVo.getMobile()));
            } else if(StringUtil.isNotBlank(resetPasswordVo.getEmail())) {
                RedisUtil.redisTemplateString.delete(appConfig.getRedisKey(EMAIL_KEY, resetPasswordVo.getEmail()));
            }
            //清除用户缓存
            iUserService.cleanUserCache(ContextUtil.getCurrentAccessToken(), ContextUtil.getCurrentAccessToken(), po.getId());
            iUserService.cleanTokenCache(ContextUtil.getCurrentAccessToken(), ContextUtil.getCurrentAccessToken(), po.getId());
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.resetPasswd"));
        } catch (OrgException e) {
            // A missing employee surfaces here with its localized message and the password-reset
            // state code.
            result.setState(StateEnum.ILLEGAL_PASSWORD_RESET.getCode());
            result.setCause(e.getMessage());
            logger.error("{}", e.getMessage(), e);
        } catch (Exception e) {
            if (StateEnum.SUCCESS.getCode() == result.getState()) {
                result.setState(StateEnum.ILLEGAL_PASSWORD_RESET.getCode());
            }
            result.setCause(I18nUtil.getMessage(StringUtil.build("state.", result.getState()), ExceptionUtil.analysisCause(e)));
            logger.error("{}", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Resets the password of a tenant-level account, identified by mobile number, through the
     * SpiUserService implementation after the SMS code is verified.
     */
    @ApiOperation(value="重置密码-企业注册使用", notes = "传入注册对象", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value="Y")))
    @Signature
    public APIResult<Void> resetPasswdTenant(@ApiParam(name = "regDataPo", value = "用户注册对象", required = true) @RequestBody(required = true) RegDataPo regDataPo) {
        APIResult<Void> result = new APIResult<>();
        try{
            String code = regDataPo.getValidCode();
            String validCode = RedisUtil.redisTemplateString.opsForValue().get(appConfig.getRedisKey("register.mobile", regDataPo.getMobile()));
            if(validCode == null) {
                result.setState(StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getCode());
                throw new BaseException(StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getCode(),
                        StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getText());
            }
            if(!validCode.equalsIgnoreCase(code)) {
                result.setState(StateEnum.ILLEGAL_VALID_CODE.getCode());
                throw new BaseException(StateEnum.ILLEGAL_VALID_CODE.getCode(), StateEnum.ILLEGAL_VALID_CODE.getText());
            }
            // The service implementation is loaded on each call and receives the mobile and the
            // decrypted password.
            SpiUserService service=SpiUserServiceUtil.load();
            // This method does not delete the Redis code after the update, unlike the other reset
            // methods, so it stays in Redis until it expires.
            service.updateTenantPassword(regDataPo.getMobile(), EncryptUtil.decryptPassword(regDataPo.getPassWd()));

            //清除用户缓存
            iUserService.cleanUserCache(ContextUtil.getCurrentAccessToken(), ContextUtil.getCurrentAccessToken(), regDataPo.getId());
            iUserService.cleanTokenCache(ContextUtil.getCurrentAccessToken(), ContextUtil.getCurrentAccessToken(), regDataPo.getId());
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.resetPasswd"));
        } catch (Exception e) {
            if (StateEnum.SUCCESS.getCode() == result.getState()) {
                result.setState(StateEnum.ILLEGAL_PASSWORD_RESET.getCode());
            }
            result.setCause(I18nUtil.getMessage(StringUtil.build("state.", result.getState()), ExceptionUtil.analysisCause(e)));
            logger.error("{}", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Sends a registration or reset SMS code. forget=true requires an existing registration
     * record; forget=false requires that none exists yet.
     */
    @ApiOperation(value="发送验证码", notes = "传入注册对象")
    public APIResult<Void> sendSms(@ApiParam(name = "mobile", value = "手机号码", required = true) @RequestParam(name = "mobile", required = true) String mobile,
                                   @ApiParam(name = "forget", value = "是否重置密码", required = true) @RequestParam(name = "forget", required = true) boolean forget) {
        APIResult<Void> result = new APIResult<>();
        try{
            // BeanUtils.isEmpty decides whether a record exists. For example, forget=false with an
            // already registered mobile fails with the "registered" message.
            RegDataPo po =regDataRepository.getByMobile(mobile);
            if(forget && BeanUtils.isEmpty(po)) {
                throw new OrgException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.sendSms.ex.notExist"));
            } else if(!forget && BeanUtils.isNotEmpty(po)) {
                throw new OrgException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.sendSms.ex.registered"));
            }
            // The SMS helper's result replaces the local one, so its state and message are what
            // the caller receives.
            result = SmsUtil.register(appConfig, mobile);
        } catch (OrgException e ) {
            // Both catch blocks report the message-send failure code and differ only in where the
            // cause text comes from.
            result.setState(StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode());
            result.setCause(e.getMessage());
            logger.error("{}", e.getMessage(), e);
        } catch (Exception e ) {
            result.setState(StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode());
            result.setCause(I18nUtil.getMessage(StringUtil.build( "state.", StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode()), ExceptionUtil.analysisCause(e)));
            logger.error("{}", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Sends a code to a mobile number or an email address. Existence is checked against
     * organisation employees instead of registration records, and mobile takes priority over
     * email.
     */
    @ApiOperation(value="发送验证码", notes = "传入注册对象")
    public APIResult<Void> sendCaptcha(@ApiParam(name = "mobile", value = "手机号码", required = false) @RequestParam(name = "mobile", required = false) String mobile,
                                   @ApiParam(name = "email", value = "邮箱", required = false) @RequestParam(name = "email", required = false) String email,
                                   @ApiParam(name = "forget", value = "是否重置密码", required = true) @RequestParam(name = "forget", required = true) boolean forget) {
        APIResult<Void> result = new APIResult<>();
        try{
            // No page limit is set, so any number of matching employees counts as "exists".
            QueryFilter queryFilter = new DefaultQueryFilter();
            if(StringUtil.isNotBlank(mobile)) {
                queryFilter.addFilterWithRealValue("MOBILE_",mobile,mobile, QueryOP.EQUAL);
            } else if(StringUtil.isNotBlank(email)) {
                queryFilter.addFilterWithRealValue("EMAIL_",email,email, QueryOP.EQUAL);
            } else {
                throw new OrgException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.resetPasswd.ex.missingMobileOrEmail"));
            }
            List<PartyEmployeePo> employeeList =   partyEmployeeRepository.query(queryFilter);
            // Same rule as sendSms: a reset needs an existing employee, and a new registration
            // needs none.
            if(forget && BeanUtils.isEmpty(employeeList)) {
                throw new OrgException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.sendSms.ex.notExist"));
            } else if(!forget && BeanUtils.isNotEmpty(employeeList)) {
                throw new OrgException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.sendSms.ex.registered"));
            }
            // Mobile goes through the SMS helper. Otherwise a six-digit code is generated here and
            // emailed.
            if(StringUtil.isNotBlank(mobile)) {
                result = SmsUtil.register(appConfig, mobile);
            } else {
                //获取邮箱地址
                String fromEmailAddress = AppUtil.getProperty("mail.from-address");
                //发送验证码
                Mail mail = new Mail();
                mail.setSenderAddress(fromEmailAddress);
                mail.setReceiverAddresses(email);
                mail.setSubject("重置密码验证码");
                // The generated code is also the whole mail body.
                String captcha = CaptchaUtils.generateNum(6);
                mail.setContent(captcha);
                if (logger.isDebugEnabled()) {
                    logger.debug(">>>>>>>>>sending email from {} to {}.", fromEmailAddress, email);
                }
                // If sending throws, the Redis write below is skipped, so no code is stored for an
                // email that was never sent.
                EmailUtil.sendEmail(mail);
                if (logger.isDebugEnabled()) {
                    logger.debug("<<<<<<<<<sended email from {} to {}.", fromEmailAddress, email);
                }
                //验证码存储到redis中用于后面获取
                RedisUtil.redisTemplateString.opsForValue().set(appConfig.getRedisKey(EMAIL_KEY, email), captcha, 3, TimeUnit.MINUTES);
                // The email code lives for three minutes, after which resetPasswd finds no entry
                // and reports the expired error.
                result.setMessage(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.personal"));
            }
        } catch (OrgException e ) {
            result.setState(StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode());
            result.setCause(e.getMessage());
            logger.error("{}", e.getMessage(), e);
        } catch (Exception e ) {
            result.setState(StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode());
            result.setCause(I18nUtil.getMessage(StringUtil.build( "state.", StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode()), ExceptionUtil.analysisCause(e)));
            logger.error("{}", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Sends a login SMS code after confirming the number is a valid mobile and belongs to a usable
     * account. With registration enabled, it creates a registration record for an unknown number
     * instead of refusing it.
     */
    @ApiOperation(value="发送登录短信", notes = "传入注册对象")
    public APIResult<Void> sendLoginCaptcha(@ApiParam(name = "mobile", value = "手机号码", required = true) @RequestParam(name = "mobile", required = false) String mobile) {
        APIResult<Void> result = new APIResult<>();
        try{
            // The format check comes first, so a malformed number fails before any lookup.
            if(!StringValidator.isMobile(mobile)) {
                throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_NOT_PHONE_NUMBER.getCode(), StateEnum.ILLEGAL_ACCOUNT_NOT_PHONE_NUMBER.getText());
            }
            //判断手机号是否存在
            PartyUserPo user = null;
            // In tenant mode the account is looked up through the SPI service; otherwise it is
            // looked up locally with the user-repository cache bypassed.
            if (TenantUtil.isTenantEnabled()){
                SpiUserService service=SpiUserServiceUtil.load();
                user = service.getByAccount(mobile, OperatorParamter.Builder.create().build());
            } else {
                defaultPartyUserRepository.setSkipCache();
                // The finally block ensures removeSkipCache runs even if the lookup throws, so the
                // skip flag set just before does not stay in effect.
                try {
                    user = InnerContextUtil.getByAccount(mobile,false, OperatorParamter.Builder.create().build());
                } finally {
                    defaultPartyUserRepository.removeSkipCache();
                }
            }
            if(BeanUtils.isEmpty(user)) {
                // The new record holds only the mobile number and is then converted into a user,
                // so the status checks below run against it.
                if(RegDBConstants.REGISTER_ENABLED) {
                    RegDataPo regDataPo = new RegDataPo();
                    regDataPo.setMobile(mobile);
                    regData.create(regDataPo);
                    user = RegDataToUser.toUser(regDataPo);
                }else{
                    throw new OrgException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.sendSms.ex.notExist"));
                }
            }
            // Copying onto a DefaultPartyUserPo lets the status be read the same way whether the
            // user came from the SPI service, the local lookup or a new registration record.
            DefaultPartyUserPo defaultPartyUser = new DefaultPartyUserPo();
            BeanUtils.copyNotNullProperties(defaultPartyUser, user);
            String status = defaultPartyUser.getStatus();
            // Status is verified only when registration is disabled and a status is present; with
            // registration on, any status is accepted.
            if(!RegDBConstants.REGISTER_ENABLED && BeanUtils.isNotEmpty(status)) {
                UserUtil.verifyStatus(status);
            }
            // Unlike the other senders, this calls SmsUtil.captcha instead of SmsUtil.register.
            result = SmsUtil.captcha(appConfig, mobile);
        } catch (Exception e ) {
            result.setState(StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode());
            // The cause joins the localized send-failure text and the analysed exception cause
            // with a colon, rather than passing the cause as a message argument.
            result.setCause(StringUtil.build(
                    I18nUtil.getMessage(StringUtil.build( "state.", StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode())),
                    ":", ExceptionUtil.analysisCause(e)));
            logger.error("{}", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Tenant counterpart of sendSms: whether the mobile already belongs to a tenant user is
     * decided by the SPI service instead of the registration records.
     */
    @ApiOperation(value="发送验证码", notes = "传入注册对象")
    public APIResult<Void> sendSmsTenant(@ApiParam(name = "mobile", value = "手机号码", required = true) @RequestParam(name = "mobile", required = true) String mobile,
                                   @ApiParam(name = "forget", value = "是否重置密码", required = true) @RequestParam(name = "forget", required = true) boolean forget) {
        APIResult<Void> result = new APIResult<>();
        try{
            SpiUserService service=SpiUserServiceUtil.load();
            // The result drives the same rule as sendSms: forget=true needs an existing tenant
            // user, and forget=false needs none.
            boolean isTenantUser = service.isTenantUser(mobile);
            if(forget && !isTenantUser) {
                throw new OrgException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.sendSms.ex.notExist"));
            } else if(!forget && isTenantUser) {
                throw new OrgException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.sendSms.ex.registered"));
            }
            // The SMS is sent only once the existence check passes, and the helper's result is
            // returned as-is.
            result = SmsUtil.register(appConfig, mobile);
        } catch (OrgException e ) {
            result.setState(StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode());
            result.setCause(e.getMessage());
            logger.error("{}", e.getMessage(), e);
        } catch (Exception e ) {
            result.setState(StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode());
            result.setCause(I18nUtil.getMessage(StringUtil.build( "state.", StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode()), ExceptionUtil.analysisCause(e)));
            logger.error("{}", e.getMessage(), e);
        }
        return result;
    }

}
