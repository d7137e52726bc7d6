/*
 * Sends six-digit SMS codes through the Huawei Cloud batchSendSms form API and checks the codes
 * users type back. register and captcha each build a code and pass it to send. send signs the
 * request with a WSSE header and stores the code in Redis only when the provider replies with code
 * "000000". The two validate methods read the key that send wrote, built from the same key kind
 * and mobile number. A key is deleted only after a match. Register codes and general codes live
 * under separate key kinds, so they never overwrite each other.
 */
package com.lc.ibps.cloud.oauth.server.util;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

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
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 华为云短信工具类
 *
 */
public class HuaweiMessageUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(HuaweiMessageUtil.class);

	/** 鉴权头：WSSE */
	private static final String AUTH_HEADER_VALUE = "WSSE realm=\"SDP\",profile=\"UsernameToken\",type=\"Appkey\"";
	/** X-WSSE 头格式：Username、PasswordDigest、Nonce、Created */
	private static final String WSSE_HEADER_FORMAT = "UsernameToken Username=\"%s\",PasswordDigest=\"%s\",Nonce=\"%s\",Created=\"%s\"";
	/**
	 * Formats the Created value. The time is taken at the UTC offset, so the literal 'Z' matches
	 * the actual zone.
	 */
	private static final DateTimeFormatter CREATED_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
	/**
	 * One client is shared by all sends. It has a 10 second connect timeout; each request sets its
	 * own 30 second overall timeout.
	 */
	private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	/**  短信发送:注册验证码(华为云)
	 * @param appConfig
	 * @param mobile 手机号
	 * @return
	 */
	public static APIResult<Void> register(AppConfig appConfig, String mobile) {
		// The result starts with its default state. send sets a message on success, or a state and
		// cause on failure, and never throws.
		APIResult<Void> result = new APIResult<>();
		String smsApiTemplateId = SmsConfigUtil.getHuaweiSmsConfig().getRegister().getTemplateId();
		// The code is six random digits. The user only receives it if the provider accepts the
		// request.
		String captcha = CaptchaUtils.generateNum(6);
		send(result, appConfig, mobile, SmsUtil.MOBILE_KEY, smsApiTemplateId, captcha);
		return result;
	}

	/**
	 * 注册验证码校验(华为云)
	 * @param appConfig
	 * @param mobile
	 * @param phoneCaptcha
	 */
	public static void validateRegister(AppConfig appConfig, String mobile, String phoneCaptcha) {
		// The mobile format is checked before Redis is read, so a malformed number fails with the
		// not-a-phone-number state.
		if (!StringValidator.isMobile(mobile)) {
			throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_NOT_PHONE_NUMBER.getCode(), StateEnum.ILLEGAL_ACCOUNT_NOT_PHONE_NUMBER.getText());
		}
		// This key must match the one send writes: the MOBILE_KEY kind plus the mobile number.
		String key = appConfig.getRedisKey(SmsUtil.MOBILE_KEY, mobile);
		String captcha = RedisUtil.redisTemplateString.opsForValue().get(appConfig.getRedisKey(SmsUtil.MOBILE_KEY, mobile));
		// A missing or expired entry reads as null and fails this comparison. The key is kept on a
		// mismatch, so the user can retry until it expires.
		if (!phoneCaptcha.equals(captcha)) {
			throw new BaseException(StateEnum.ILLEGAL_VALID_CODE.getCode(), StateEnum.ILLEGAL_VALID_CODE.getText());
		}
		// 注册验证码-删除REDIS手机验证码
		RedisUtil.redisTemplateString.delete(key);
	}

	/** 短信验证码下发(发送信息)(华为云)
	 * @param appConfig
	 * @param mobile
	 * @return
	 */
	public static APIResult<Void> captcha(AppConfig appConfig, String mobile) {
		// Same flow as register, but with the captcha template and the CAPTCHA_KEY kind, so it
		// does not disturb a pending register code for the same number.
		APIResult<Void> result = new APIResult<>();
		String smsApiTemplateId = SmsConfigUtil.getHuaweiSmsConfig().getCaptcha().getTemplateId();
		String captcha = CaptchaUtils.generateNum(6);
		send(result, appConfig, mobile, SmsUtil.CAPTCHA_KEY, smsApiTemplateId, captcha);
		return result;
	}

	/**
	 * 短信验证码验证-校验(华为云)
	 * @param appConfig
	 * @param mobile
	 * @param phoneCaptcha
	 */
	public static void validateCaptcha(AppConfig appConfig, String mobile, String phoneCaptcha) {
		if (!StringValidator.isMobile(mobile)) {
			throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_NOT_PHONE_NUMBER.getCode(), StateEnum.ILLEGAL_ACCOUNT_NOT_PHONE_NUMBER.getText());
		}
		// Reads the key written by captcha, not the one written by register.
		String key = appConfig.getRedisKey(SmsUtil.CAPTCHA_KEY, mobile);
		String captcha = RedisUtil.redisTemplateString.opsForValue().get(appConfig.getRedisKey(SmsUtil.CAPTCHA_KEY, mobile));
		if (!phoneCaptcha.equals(captcha)) {
			throw new BaseException(StateEnum.ILLEGAL_VALID_CODE.getCode(), StateEnum.ILLEGAL_VALID_CODE.getText());
		}
		// 短信验证码-删除REDIS手机验证码
		RedisUtil.redisTemplateString.delete(key);
	}

	/** 短信发送(华为云 batchSendSms)
	 * @param result
	 * @param appConfig
	 * @param mobile 手机号
	 * @param redisKey REDISKEY
	 * @param smsApiTemplateId 模版ID(配置)
	 * @param captcha code
	 */
	private static void send(APIResult<Void> result, AppConfig appConfig, String mobile, String redisKey, String smsApiTemplateId, String captcha) {
		// 短信接口地址，如 https://smsapi.cn-north-4.myhuaweicloud.com:443/sms/batchSendSms/v1
		String url = SmsConfigUtil.getHuaweiSmsConfig().getUrl();
		// 短信通道号
		String smsApiAppId = SmsConfigUtil.getHuaweiSmsConfig().getAppId();
		// APP_Key
		String smsApiAppkey = SmsConfigUtil.getHuaweiSmsConfig().getAppkey();
		// APP_Secret
		String smsApiSecret = SmsConfigUtil.getHuaweiSmsConfig().getSecret();
		// 短信签名
		String smsApiSignName = SmsConfigUtil.getHuaweiSmsConfig().getSignName();
		//接收人
		String receiver = StringUtil.build("+86", mobile);

		// Every exception in the request, signing and parsing steps is turned into result fields
		// instead of being passed to the caller.
		try {
			// A LinkedHashMap keeps the fields in insertion order in the encoded body.
			Map<String, String> form = new LinkedHashMap<>();
			form.put("from", smsApiAppId);
			form.put("to", receiver);
			form.put("templateId", smsApiTemplateId);
			// templateParas is a JSON array string holding the single code, for example
			// ["123456"], which the template fills in.
			form.put("templateParas", new JSONArray().set(captcha).toString());
			form.put("signature", smsApiSignName);
			// Null values are dropped, and each value is UTF-8 form-encoded and joined with &. For
			// example the receiver +8613800000000 becomes to=%2B8613800000000.
			String body = form.entrySet().stream()
					.filter(entry -> entry.getValue() != null)
					.map(entry -> StringUtil.build(entry.getKey(), "=", URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8)))
					.collect(Collectors.joining("&"));

			// The configured URL is trimmed so that stray whitespace does not make URI.create
			// fail.
			HttpRequest request = HttpRequest.newBuilder(URI.create(url.trim()))
					.timeout(Duration.ofSeconds(30))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.header("Authorization", AUTH_HEADER_VALUE)
					.header("X-WSSE", wsseHeader(smsApiAppkey, smsApiSecret))
					.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
					.build();
			HttpResponse<String> res = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

			// A missing or blank body counts as a failure, and no code is stored.
			if (res != null && StringUtil.isNotBlank(res.body())) {
				String respStr = res.body();
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Processing Body with name: {} and value: {}", System.getProperty("line.separator"), respStr);
				}

				JSONObject json = JSONUtil.parseObj(respStr);
				String code = json.getStr("code");
				//发送成功
				if ("000000".equals(code)) {
					// The code is stored only after the provider accepts the send, with expiry
					// SmsUtil.EXPIRED in minutes. This is the key that the validate methods read.
					RedisUtil.redisTemplateString.opsForValue().set(appConfig.getRedisKey(redisKey, mobile), captcha, SmsUtil.EXPIRED, TimeUnit.MINUTES);//短信验证码有效期3分钟
					if (LOGGER.isInfoEnabled()) {
						// StrUtil.hide masks characters 3 to 6 of the number, so 13812345678 is
						// logged as 138****5678.
						LOGGER.info(StringUtil.build(StrUtil.hide(mobile, 3, 7), I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.personal.captcha")));
					}
					result.setMessage(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.personal"));
				} else {
					// A rejected send leaves Redis unchanged. The cause carries the provider's
					// code and description so the caller can see why it failed.
					result.setState(StateEnum.ERROR_SYSTEM_AUTH.getCode());
					result.setCause(StringUtil.build("华为云短信异常编码：", code, "，华为云短信异常信息：", json.getStr("description")));
				}
			} else {
				result.setState(StateEnum.ERROR_SYSTEM_AUTH.getCode());
				result.setCause("response is null");
			}

		} catch (Exception e) {
			// Restores the thread's interrupt flag, which is cleared when send is interrupted.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			// The caller must check the result state, because failures are reported here and not
			// thrown.
			result.setState(StateEnum.ERROR_SYSTEM_AUTH.getCode());
			result.setCause(ExceptionUtil.analysisCause(e));
			LOGGER.error("huawei sms send failed:", e);
		}
	}

	/**
	 * X-WSSE 头：PasswordDigest = Base64(SHA-256(Nonce + Created + APP_Secret))
	 *
	 * @param appKey APP_Key
	 * @param appSecret APP_Secret
	 * @return X-WSSE 头的值
	 * @throws Exception 无 SHA-256 算法
	 */
	private static String wsseHeader(String appKey, String appSecret) throws Exception {
		// Created is the current UTC time in the CREATED_FORMAT pattern.
		String created = ZonedDateTime.now(ZoneOffset.UTC).format(CREATED_FORMAT);
		// The nonce is a random UUID with its dashes removed, which leaves 32 hex characters.
		String nonce = UUID.randomUUID().toString().replace("-", "");
		// The digest covers nonce, then created, then secret, concatenated in that order. The same
		// nonce and created values must appear in the header for the provider to recompute the
		// digest.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(StringUtil.build(nonce, created, appSecret).getBytes(StandardCharsets.UTF_8));
		String passwordDigest = Base64.getEncoder().encodeToString(digest);
		return String.format(WSSE_HEADER_FORMAT, appKey, passwordDigest, nonce, created);
	}
}
