/*
 * Sends six-digit SMS codes through the Aliyun SendSms API and checks them afterwards. register
 * and captcha each generate a code and call send with their own template and Redis key prefix.
 * send posts the request and, only when Aliyun answers with code OK, stores the code in Redis
 * under that prefix and the mobile for SmsUtil.EXPIRED minutes. validateRegister and
 * validateCaptcha read that entry, compare it with the submitted code and delete it on a match, so
 * each code works only once. Send failures are reported in the returned APIResult, while
 * validation failures throw BaseException.
 */
package com.lc.ibps.cloud.oauth.server.util;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.aliyuncs.CommonRequest;
import com.aliyuncs.CommonResponse;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.http.ProtocolType;
import com.aliyuncs.profile.DefaultProfile;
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

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 阿里云短信工具类
 *
 */
public class AliyunMessageUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(AliyunMessageUtil.class);

	/**  短信发送:注册验证码(阿里云)
	 * @param appConfig
	 * @param mobile 手机号
	 * @return
	 */
	public static APIResult<Void> register(AppConfig appConfig, String mobile) {
		APIResult<Void> result = new APIResult<>();
		// The template id comes from the register entry of the Aliyun SMS config, and the code is
		// stored under MOBILE_KEY. captcha uses CAPTCHA_KEY instead, so a code from one flow
		// cannot pass the other flow's check.
		String smsApiTemplateId = SmsConfigUtil.getAliyunSmsConfig().getRegister().getTemplateId();
		String captcha = CaptchaUtils.generateNum(6);
		send(result, appConfig, mobile, SmsUtil.MOBILE_KEY, smsApiTemplateId, captcha);
		return result;
	}

	/**
	 * 注册验证码校验(阿里云)
	 * @param appConfig
	 * @param mobile
	 * @param phoneCaptcha
	 */
	public static void validateRegister(AppConfig appConfig, String mobile, String phoneCaptcha) {
		// The mobile format is checked before Redis is read, so a malformed number fails with the
		// not-a-phone-number state rather than as a wrong code.
		if (!StringValidator.isMobile(mobile)) {
			throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_NOT_PHONE_NUMBER.getCode(), StateEnum.ILLEGAL_ACCOUNT_NOT_PHONE_NUMBER.getText());
		}
		String key = appConfig.getRedisKey(SmsUtil.MOBILE_KEY, mobile);
		String captcha = RedisUtil.redisTemplateString.opsForValue().get(appConfig.getRedisKey(SmsUtil.MOBILE_KEY, mobile));
		// A missing or expired entry reads as null, and so it counts as a mismatch.
		if (!phoneCaptcha.equals(captcha)) {
			throw new BaseException(StateEnum.ILLEGAL_VALID_CODE.getCode(), StateEnum.ILLEGAL_VALID_CODE.getText());
		}
		// 注册验证码-删除REDIS手机验证码
		RedisUtil.redisTemplateString.delete(key);
	}

	/** 短信验证码下发(发送信息)(阿里云)
	 * @param appConfig
	 * @param mobile
	 * @return
	 */
	public static APIResult<Void> captcha(AppConfig appConfig, String mobile) {
		APIResult<Void> result = new APIResult<>();
		String smsApiTemplateId = SmsConfigUtil.getAliyunSmsConfig().getCaptcha().getTemplateId();
		String captcha = CaptchaUtils.generateNum(6);
		send(result, appConfig, mobile, SmsUtil.CAPTCHA_KEY, smsApiTemplateId, captcha);
		return result;
	}

	/**
	 * 短信验证码验证-校验(阿里云)
	 * @param appConfig
	 * @param mobile
	 * @param phoneCaptcha
	 */
	public static void validateCaptcha(AppConfig appConfig, String mobile, String phoneCaptcha) {
		if (!StringValidator.isMobile(mobile)) {
			throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_NOT_PHONE_NUMBER.getCode(), StateEnum.ILLEGAL_ACCOUNT_NOT_PHONE_NUMBER.getText());
		}
		String key = appConfig.getRedisKey(SmsUtil.CAPTCHA_KEY, mobile);
		String captcha = RedisUtil.redisTemplateString.opsForValue().get(appConfig.getRedisKey(SmsUtil.CAPTCHA_KEY, mobile));
		// The same rule as validateRegister applies: a mismatch throws and leaves the entry in
		// place, while a match leads to the deletion below.
		if (!phoneCaptcha.equals(captcha)) {
			throw new BaseException(StateEnum.ILLEGAL_VALID_CODE.getCode(), StateEnum.ILLEGAL_VALID_CODE.getText());
		}
		// 短信验证码-删除REDIS手机验证码
		RedisUtil.redisTemplateString.delete(key);
	}

	/** 短信发送(阿里云 SendSms)
	 * @param result
	 * @param appConfig
	 * @param mobile 手机号
	 * @param redisKey REDISKEY
	 * @param smsApiTemplateId 模版ID(配置)
	 * @param captcha code
	 */
	private static void send(APIResult<Void> result, AppConfig appConfig, String mobile, String redisKey, String smsApiTemplateId, String captcha) {
		// 短信接口地址，如 https://dysmsapi.aliyuncs.com
		String url = SmsConfigUtil.getAliyunSmsConfig().getUrl();
		// AccessKey ID
		String smsApiAppkey = SmsConfigUtil.getAliyunSmsConfig().getAppkey();
		// AccessKey Secret
		String smsApiSecret = SmsConfigUtil.getAliyunSmsConfig().getSecret();
		// 短信签名
		String smsApiSignName = SmsConfigUtil.getAliyunSmsConfig().getSignName();

		DefaultAcsClient client = null;
		try {
			// 接口地址：协议、域名（含端口）
			ProtocolType protocol = ProtocolType.HTTPS;
			String domain = url;
			if (StringUtil.isNotBlank(url) && url.contains("://")) {
				URI uri = URI.create(url.trim());
				protocol = "http".equalsIgnoreCase(uri.getScheme()) ? ProtocolType.HTTP : ProtocolType.HTTPS;
				domain = uri.getPort() == -1 ? uri.getHost() : StringUtil.build(uri.getHost(), ":", uri.getPort());
			}

			// The region id is fixed to cn-hangzhou, while the endpoint is set through the domain
			// on the request itself.
			DefaultProfile profile = DefaultProfile.getProfile("cn-hangzhou", smsApiAppkey, smsApiSecret);
			client = new DefaultAcsClient(profile);

			CommonRequest request = new CommonRequest();
			request.setSysMethod(MethodType.POST);
			request.setSysDomain(domain);
			request.setSysProtocol(protocol);
			request.setSysVersion("2017-05-25");
			request.setSysAction("SendSms");
			request.putQueryParameter("PhoneNumbers", mobile);
			request.putQueryParameter("SignName", smsApiSignName);
			request.putQueryParameter("TemplateCode", smsApiTemplateId);
			// The code is sent as JSON under the name code, for example {"code":"123456"}.
			request.putQueryParameter("TemplateParam", JSONUtil.createObj().set("code", captcha).toString());

			CommonResponse res = client.getCommonResponse(request);

			// A missing response or an empty body counts as a failure and sets the error state
			// with a fixed cause.
			if (res != null && StringUtil.isNotBlank(res.getData())) {
				String respStr = res.getData();
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Processing Body with name: {} and value: {}", System.getProperty("line.separator"), respStr);
				}

				JSONObject body = JSONUtil.parseObj(respStr);
				String code = body.getStr("Code");
				//发送成功
				if ("OK".equalsIgnoreCase(code)) {
					// The code is stored only after Aliyun accepts the message, so a failed send
					// leaves any earlier stored code untouched.
					RedisUtil.redisTemplateString.opsForValue().set(appConfig.getRedisKey(redisKey, mobile), captcha, SmsUtil.EXPIRED, TimeUnit.MINUTES);//短信验证码有效期3分钟
					if (LOGGER.isInfoEnabled()) {
						// StrUtil.hide masks the characters at indices 3 to 6, so the log shows
						// the number with four middle digits replaced by asterisks.
						LOGGER.info(StringUtil.build(StrUtil.hide(mobile, 3, 7), I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.personal.captcha")));
					}
					result.setMessage(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.personal"));
				} else {
					result.setState(StateEnum.ERROR_SYSTEM_AUTH.getCode());
					result.setCause(StringUtil.build("阿里云短信异常编码：", code, "，阿里云短信异常信息：", body.getStr("Message")));
				}
			} else {
				result.setState(StateEnum.ERROR_SYSTEM_AUTH.getCode());
				result.setCause("response is null");
			}

		} catch (Exception e) {
			// Any exception, whether from URL parsing, the client call or JSON parsing, becomes an
			// error state with its analysed cause instead of propagating.
			result.setState(StateEnum.ERROR_SYSTEM_AUTH.getCode());
			result.setCause(ExceptionUtil.analysisCause(e));
			LOGGER.error("aliyun sms send failed:", e);
		} finally {
			// The client is created inside the try and shut down in finally, so it is released
			// whether the send succeeds, fails or throws.
			if (client != null) {
				client.shutdown();
			}
		}
	}
}
