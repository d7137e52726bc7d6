/*
 * Static access to the aliyun, huawei and tencent SmsConfig held by the SmsProperties bean, which
 * is looked up again on every call rather than cached.
 */
package com.lc.ibps.components.sms;

import com.lc.ibps.base.core.util.AppUtil;

/** 静态读取各短信服务商的配置（来自 SmsProperties bean，运行时修改即生效）。 */
public final class SmsConfigUtil {

	private SmsConfigUtil() {
	}

	/**
	 * Returns the bean's own SmsConfig object, not a copy, so changes made on it change the shared
	 * configuration.
	 */
	public static SmsConfig getAliyunSmsConfig() {
		return properties().getAliyun();
	}

	public static SmsConfig getHuaweiSmsConfig() {
		return properties().getHuawei();
	}

	public static SmsConfig getTencentSmsConfig() {
		return properties().getTencent();
	}

	private static SmsProperties properties() {
		return AppUtil.getBean(SmsProperties.class);
	}
}
