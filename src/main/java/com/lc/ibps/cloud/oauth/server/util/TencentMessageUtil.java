/*
 * Sends verification codes through the Tencent Cloud SMS API and checks them against Redis.
 * register and captcha each create a code with CaptchaUtils.generateNum(6) and hand it to send.
 * send builds an SDK client from SmsConfigUtil settings and sends one message to one number. Only
 * when Tencent reports OK does it store the code under a key from appConfig.getRedisKey for
 * SmsUtil.EXPIRED minutes. The validate methods read that key back, compare it with the user's
 * input and delete it on a match, so a code works once. Register and captcha use different key
 * prefixes, so a code sent for one cannot pass the other check.
 */
package com.lc.ibps.cloud.oauth.server.util;

import cn.hutool.core.util.StrUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.string.StringValidator;
import com.lc.ibps.base.web.util.CaptchaUtils;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.redis.config.AppConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.components.sms.SmsConfigUtil;
import com.tencentcloudapi.common.Credential;
import com.tencentcloudapi.common.profile.ClientProfile;
import com.tencentcloudapi.common.profile.HttpProfile;
import com.tencentcloudapi.sms.v20210111.SmsClient;
import com.tencentcloudapi.sms.v20210111.models.SendSmsRequest;
import com.tencentcloudapi.sms.v20210111.models.SendSmsResponse;
import com.tencentcloudapi.sms.v20210111.models.SendStatus;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 腾讯云短信工具类
 *
 */
public class TencentMessageUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(TencentMessageUtil.class);

	/**  短信发送:注册验证码(腾讯云)
	 * @param appConfig
	 * @param mobile 手机号
	 * @return
	 */
	public static APIResult<Void> register(AppConfig appConfig, String mobile) {
		APIResult<Void> result = new APIResult<>();
		String smsApiTemplateId =SmsConfigUtil.getTencentSmsConfig().getRegister().getTemplateId();
		// The code is generated before sending and reaches Redis only inside send, after a
		// successful delivery.
		String captcha = CaptchaUtils.generateNum(6);
		send(result, appConfig, mobile, SmsUtil.MOBILE_KEY, smsApiTemplateId, captcha);
		 return result;
	}
	/**
	 * 用户注册验证码验证(腾讯云)
	 * @param appConfig
	 * @param mobile
	 * @param phoneCaptcha
	 */
	public static void validate(AppConfig appConfig, String mobile, String phoneCaptcha) {
		// Same check as validateRegister, using the register key prefix.
		validateRegister(appConfig, mobile,phoneCaptcha);
	}
	/**
	 * 注册验证码校验(腾讯云)
	 * @param appConfig
	 * @param mobile
	 * @param phoneCaptcha
	 */
	public static void validateRegister(AppConfig appConfig, String mobile, String phoneCaptcha) {
		// The format check runs before Redis is read, so a malformed number fails with
		// ILLEGAL_ACCOUNT_NOT_PHONE_NUMBER even if a code is stored for it.
		if (!StringValidator.isMobile(mobile)) {
			throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_NOT_PHONE_NUMBER.getCode(), StateEnum.ILLEGAL_ACCOUNT_NOT_PHONE_NUMBER.getText());
		}
		String key = appConfig.getRedisKey(SmsUtil.MOBILE_KEY, mobile);
		// The lookup gives null once the TTL set in send has passed or if no code was sent. The
		// equals test below then fails and throws ILLEGAL_VALID_CODE, the same error as a wrong
		// code.
		String captcha = RedisUtil.redisTemplateString.opsForValue().get(appConfig.getRedisKey(SmsUtil.MOBILE_KEY, mobile));
		// A wrong code leaves the stored one in place, so the user can retry until it expires.
		// Only a match reaches the delete.
		if (!phoneCaptcha.equals(captcha)) {
			throw new BaseException(StateEnum.ILLEGAL_VALID_CODE.getCode(), StateEnum.ILLEGAL_VALID_CODE.getText());
		}
		// 注册验证码-删除REDIS手机验证码
		RedisUtil.redisTemplateString.delete(key);
	}
	/** 短信验证码下发(发送信息)(腾讯云)
	 * @param appConfig
	 * @param mobile
	 * @return
	 */
	public static APIResult<Void> captcha(AppConfig appConfig, String mobile) {
		APIResult<Void> result = new APIResult<>();
		String smsApiTemplateId =SmsConfigUtil.getTencentSmsConfig().getCaptcha().getTemplateId();
		String captcha = CaptchaUtils.generateNum(6);
		send(result, appConfig, mobile, SmsUtil.CAPTCHA_KEY, smsApiTemplateId, captcha);
		return result;
	}
	/**
	 * 短信验证码验证-校验(腾讯云)
	 * @param appConfig
	 * @param mobile
	 * @param phoneCaptcha
	 */
	public static void validateCaptcha(AppConfig appConfig, String mobile, String phoneCaptcha) {
		// Same steps as validateRegister, but under SmsUtil.CAPTCHA_KEY, so only codes sent by
		// captcha pass here.
		if (!StringValidator.isMobile(mobile)) {
			throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_NOT_PHONE_NUMBER.getCode(), StateEnum.ILLEGAL_ACCOUNT_NOT_PHONE_NUMBER.getText());
		}
		String key = appConfig.getRedisKey(SmsUtil.CAPTCHA_KEY, mobile);
		String captcha = RedisUtil.redisTemplateString.opsForValue().get(appConfig.getRedisKey(SmsUtil.CAPTCHA_KEY, mobile));
		if (!phoneCaptcha.equals(captcha)) {
			throw new BaseException(StateEnum.ILLEGAL_VALID_CODE.getCode(), StateEnum.ILLEGAL_VALID_CODE.getText());
		}
		// 短信验证码-删除REDIS手机验证码
		RedisUtil.redisTemplateString.delete(key);
	}

	/** 短信发送(腾讯云)
	 * @param result
	 * @param appConfig
	 * @param mobile 手机号
	 * @param redisKey REDISKEY
	 * @param smsApiTemplateId 模版ID(配置)
	 * @param captcha code
	 */
	private static void send(APIResult<Void> result, AppConfig appConfig, String mobile,String redisKey, String smsApiTemplateId, String captcha) {
		// 短信接口地址
		String url = SmsConfigUtil.getTencentSmsConfig().getUrl();
		// 应用ID
		String smsApiAppId = SmsConfigUtil.getTencentSmsConfig().getAppId();
		//公钥
		 String smsApiAppkey=SmsConfigUtil.getTencentSmsConfig().getAppkey();
		//密钥
		String smsApiSecret =SmsConfigUtil.getTencentSmsConfig().getSecret();
		// 短信签名
		String smsApiSignName = SmsConfigUtil.getTencentSmsConfig().getSignName();
		//接收人
		String receiver = StringUtil.build("+86",mobile);

		// The settings above are read outside the try, so anything thrown there propagates. From
		// here on, every exception, SDK errors included, is caught below and recorded on result
		// instead of thrown.
		try {
			/* 实例化一个认证对象，入参需要传入腾讯云账户secretId，secretKey */
			Credential cred = new Credential(smsApiAppkey, smsApiSecret);
		/* 实例化一个http选项 */
			HttpProfile httpProfile = new HttpProfile();
			httpProfile.setReqMethod("POST");
			// The configured url becomes the endpoint host, and requests go out as POST.
			httpProfile.setEndpoint(url);

		/* 实例化一个client选项 */
			ClientProfile clientProfile = new ClientProfile();
			// Requests are signed with HmacSHA256 using a credential built from appkey as secret
			// id and secret as secret key. The client is bound to the fixed ap-guangzhou region.
			clientProfile.setSignMethod("HmacSHA256");
			clientProfile.setHttpProfile(httpProfile);

		/* 实例化要请求产品的client对象 */
			SmsClient client = new SmsClient(cred, "ap-guangzhou", clientProfile);

		/* 实例化一个请求对象,每个接口都会对应一个request对象 */
			SendSmsRequest req = new SendSmsRequest();

			/* 短信应用ID: 短信SdkAppId在 [短信控制台] 添加应用后生成的实际SdkAppId */
			//  应用ID
			req.setSmsSdkAppId(smsApiAppId);

			/* 短信签名内容: 使用 UTF-8 编码，必须填写已审核通过的签名 */
			// 签名信息
			req.setSignName(smsApiSignName);

			/* 模板 ID: 必须填写已审核通过的模板 ID。模板ID可登录 [短信控制台] 查看 */
			// 模板 ID
			req.setTemplateId(smsApiTemplateId);

			/* 模板参数: 若无模板参数，则设置为空*/
			//模板变量内容===>即验证码
			String[] templateParamSet = {captcha};
			// The template receives one parameter, the code.
			req.setTemplateParamSet(templateParamSet);

			/* 下发手机号码，采用 e.164 标准，+[国家或地区码][手机号] */
			String[] phoneNumberSet = {receiver};
			// The receiver is mobile with +86 prepended, e.g. 13812345678 becomes +8613812345678.
			// With one number per request, the status for it sits at index 0 of the reply.
			req.setPhoneNumberSet(phoneNumberSet);
			/* 通过client对象调用想要访问的接口，需要传入请求对象*/
			SendSmsResponse res = client.SendSms(req);

			if (res != null) {
				// 输出json格式的字符串回包
				String respStr = SendSmsResponse.toJsonString(res);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Processing Body with name: {} and value: {}", System.getProperty("line.separator"), respStr);
				}

				SendStatus[] sendStatus = res.getSendStatusSet();
				// Only the first status is read; it belongs to the single number sent above.
				String code = sendStatus[0].getCode();
				//发送成功
				if ("OK".equalsIgnoreCase(code)) {
					// Because the code is stored only after an OK reply, a failed send leaves any
					// earlier code untouched. A new OK overwrites the old code and restarts the
					// 3-minute TTL.
					RedisUtil.redisTemplateString.opsForValue().set(appConfig.getRedisKey(redisKey, mobile), captcha, SmsUtil.EXPIRED, TimeUnit.MINUTES);//短信验证码有效期3分钟
					if (LOGGER.isInfoEnabled()) {
						// StrUtil.hide masks the characters from index 3 up to 7, so 13812345678
						// is logged as 138****5678.
						LOGGER.info(StringUtil.build(StrUtil.hide(mobile, 3, 7), I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.personal.captcha")));
					}
					// On success only the message is set, and state keeps whatever new APIResult
					// starts with.
					result.setMessage(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.personal"));
				} else {
					result.setState(StateEnum.ERROR_SYSTEM_AUTH.getCode());
					// The Tencent status code is also used as an i18n key to look up a readable
					// reason.
					result.setCause(StringUtil.build("腾讯短信异常编码：", code, "，腾讯短信异常信息：", I18nUtil.getMessage(code)));
		        } }else {
				result.setState(StateEnum.ERROR_SYSTEM_AUTH.getCode());
				result.setCause("response is null");
			}

		} catch (Exception e) {
			// Failures become ERROR_SYSTEM_AUTH with the analysed cause, so callers must check the
			// result state instead of waiting for an exception.
			result.setState(StateEnum.ERROR_SYSTEM_AUTH.getCode());
			result.setCause(ExceptionUtil.analysisCause(e));
		}
	}
}
