/*
 * Spring Boot binds keys under the sms prefix into three SmsConfig fields, one per vendor, and
 * SmsConfigUtil reads them back through the getters.
 */
package com.lc.ibps.components.sms;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/** 短信配置 sms.aliyun.*、sms.huawei.*、sms.tencent.*。 */
@Component
@ConfigurationProperties("sms")
public class SmsProperties {

	/**
	 * Each field starts as an empty SmsConfig, so a vendor with no sms.* keys still yields an
	 * object rather than null, unless a setter is passed null.
	 */
	private SmsConfig aliyun = new SmsConfig();
	private SmsConfig huawei = new SmsConfig();
	private SmsConfig tencent = new SmsConfig();

	public SmsConfig getAliyun() {
		return aliyun;
	}

	public void setAliyun(SmsConfig aliyun) {
		this.aliyun = aliyun;
	}

	public SmsConfig getHuawei() {
		return huawei;
	}

	public void setHuawei(SmsConfig huawei) {
		this.huawei = huawei;
	}

	public SmsConfig getTencent() {
		return tencent;
	}

	public void setTencent(SmsConfig tencent) {
		this.tencent = tencent;
	}
}
