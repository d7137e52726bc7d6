/*
 * Picks an SMS provider for each request and forwards the call to that provider's helper. The
 * three provider configs are read from SmsConfigUtil on every call, and the first enabled one
 * wins, in the order Aliyun, Huawei, Tencent. Registration calls use each provider's register
 * settings and general captcha calls use its captcha settings, so sending and checking a code for
 * the same purpose reach the same helper as long as the flags do not change in between. When no
 * provider is enabled, every method throws a BaseException.
 */
package com.lc.ibps.cloud.oauth.server.util;

import com.aliyuncs.exceptions.ClientException;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.redis.config.AppConfig;
import com.lc.ibps.components.sms.SmsConfigUtil;

/**
 * 短信工具类
 *
 */
public class SmsUtil {

	/**
	 *  注册-REDIS-KEY
	 */
	public static final String MOBILE_KEY = "register.mobile";

	/**
	 * 短信验证码- REDIS-KEY
	 */
	public static final String CAPTCHA_KEY = "captcha.mobile";

	/**
	 * 短信验证码过期时间：分钟
	 */
	public static final int EXPIRED = 3;//默认为3分钟
	/**
	 * Fills the placeholder in the ILLEGAL_UNSUPPORTED_SMS text and is also passed as the extra
	 * exception argument when no provider is enabled.
	 */
	private static final String NONE ="none";


	/**  短信发送:注册验证码(根据短信CODE配置,进行发送)
	 * @param appConfig
	 * @param mobile 手机号
	 * @return
	 */
	public static APIResult<Void> register(AppConfig appConfig, String mobile) throws ClientException {
		// Flags come from the register section. If several providers are enabled at once, only the
		// earliest in the branch order is used; for example, with Aliyun and Tencent both on, the
		// code goes out through Aliyun only.
		boolean isAliyunSmsAble=SmsConfigUtil.getAliyunSmsConfig().getRegister().isEnabled();
		boolean isHuaweiSmsAble=SmsConfigUtil.getHuaweiSmsConfig().getRegister().isEnabled();
		boolean isTencentSmsAble=SmsConfigUtil.getTencentSmsConfig().getRegister().isEnabled();
		// This empty result is never returned, because every branch below either replaces it or
		// throws.
		APIResult<Void> result =new APIResult<Void>();
		if(isAliyunSmsAble){
			result=AliyunMessageUtil.register(appConfig,mobile);
		}else if(isHuaweiSmsAble){
			result=HuaweiMessageUtil.register(appConfig,mobile);
		}else if(isTencentSmsAble){
			result=TencentMessageUtil.register(appConfig,mobile);
		}else{
			throw new BaseException(StateEnum.ILLEGAL_UNSUPPORTED_SMS.getCode(), String.format(StateEnum.ILLEGAL_UNSUPPORTED_SMS
					.getText(), NONE),NONE);
		}
		return result;
	}

	/**
	 * 注册验证码校验
	 * @param appConfig
	 * @param mobile
	 * @param phoneCaptcha
	 */
	public static void validateRegister(AppConfig appConfig, String mobile, String phoneCaptcha) {
		// Reads the same register flags as register, so the code is checked by the helper that
		// sent it.
		boolean isAliyunSmsAble=SmsConfigUtil.getAliyunSmsConfig().getRegister().isEnabled();
		boolean isHuaweiSmsAble=SmsConfigUtil.getHuaweiSmsConfig().getRegister().isEnabled();
		boolean isTencentSmsAble=SmsConfigUtil.getTencentSmsConfig().getRegister().isEnabled();
		if(isAliyunSmsAble){
			AliyunMessageUtil.validateRegister(appConfig, mobile,phoneCaptcha);
		}else if(isHuaweiSmsAble){
			HuaweiMessageUtil.validateRegister(appConfig, mobile,phoneCaptcha);
		}else if(isTencentSmsAble){
			TencentMessageUtil.validateRegister(appConfig, mobile,phoneCaptcha);
		}else{
			throw new BaseException(StateEnum.ILLEGAL_UNSUPPORTED_SMS.getCode(), String.format(StateEnum.ILLEGAL_UNSUPPORTED_SMS
					.getText(), NONE),NONE);
		}
	}

	/**
	 * 短信验证码发送
	 * @param appConfig
	 * @param mobile
	 * @return
	 * @throws ClientException
	 */
	public static APIResult<Void> captcha(AppConfig appConfig, String mobile) throws ClientException {
		// Same routing as register, but taken from each provider's captcha section, so register
		// and captcha can be served by different providers.
		boolean isAliyunSmsAble=SmsConfigUtil.getAliyunSmsConfig().getCaptcha().isEnabled();
		boolean isHuaweiSmsAble=SmsConfigUtil.getHuaweiSmsConfig().getCaptcha().isEnabled();
		boolean isTencentSmsAble=SmsConfigUtil.getTencentSmsConfig().getCaptcha().isEnabled();
		APIResult<Void> result =new APIResult<Void>();
		if(isAliyunSmsAble){
			result=AliyunMessageUtil.captcha(appConfig,mobile);
		}else if(isHuaweiSmsAble){
			result=HuaweiMessageUtil.captcha(appConfig,mobile);
		}else if(isTencentSmsAble){
			result=TencentMessageUtil.captcha(appConfig,mobile);
		}else{
			throw new BaseException(StateEnum.ILLEGAL_UNSUPPORTED_SMS.getCode(), String.format(StateEnum.ILLEGAL_UNSUPPORTED_SMS
					.getText(), NONE),NONE);
		}
		return result;
	}

	/**
	 * Counterpart of captcha: it routes on the captcha flags and throws when no provider is
	 * enabled instead of passing silently.
	 */
	public static void validateCaptcha(AppConfig appConfig, String mobile, String phoneCaptcha) {
		boolean isAliyunSmsAble=SmsConfigUtil.getAliyunSmsConfig().getCaptcha().isEnabled();
		boolean isHuaweiSmsAble=SmsConfigUtil.getHuaweiSmsConfig().getCaptcha().isEnabled();
		boolean isTencentSmsAble=SmsConfigUtil.getTencentSmsConfig().getCaptcha().isEnabled();
		if(isAliyunSmsAble){
			AliyunMessageUtil.validateCaptcha(appConfig, mobile,phoneCaptcha);
		}else if(isHuaweiSmsAble){
			HuaweiMessageUtil.validateCaptcha(appConfig, mobile, phoneCaptcha);
		}else if(isTencentSmsAble){
			TencentMessageUtil.validateCaptcha(appConfig,mobile,phoneCaptcha);
		} else{
			throw new BaseException(StateEnum.ILLEGAL_UNSUPPORTED_SMS.getCode(), String.format(StateEnum.ILLEGAL_UNSUPPORTED_SMS
					.getText(), NONE),NONE);
		}
	}



}
