/*
 * Settings for one SMS provider as HuaweiMessageUtil reads them: endpoint, sender channel, WSSE
 * credentials, signature name, and separate templates for registration codes and general codes.
 * Both templates start as empty objects, so their getters return a template object unless a setter
 * replaces it with null.
 */
package com.lc.ibps.components.sms;

/** 一家短信服务商的配置：地址、应用、密钥、签名，以及注册与验证码两个模板。 */
public class SmsConfig {

	/**
	 * The form endpoint; HuaweiMessageUtil trims it before use.
	 */
	private String url;
	/**
	 * Sent as the from field of the form body.
	 */
	private String appId;
	/**
	 * Goes into the WSSE Username field.
	 */
	private String appkey;
	/**
	 * Used only inside the SHA-256 password digest and never sent as is.
	 */
	private String secret;
	/**
	 * Sent as the signature field of the form body.
	 */
	private String signName;
	/**
	 * Chosen by HuaweiMessageUtil.register.
	 */
	private Template register = new Template();
	/**
	 * Chosen by HuaweiMessageUtil.captcha.
	 */
	private Template captcha = new Template();

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppkey() {
		return appkey;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getSignName() {
		return signName;
	}

	public void setSignName(String signName) {
		this.signName = signName;
	}

	public Template getRegister() {
		return register;
	}

	public void setRegister(Template register) {
		this.register = register;
	}

	public Template getCaptcha() {
		return captcha;
	}

	public void setCaptcha(Template captcha) {
		this.captcha = captcha;
	}

	/** 短信模板：是否启用与模板编号。 */
	public static class Template {

		/**
		 * Defaults to false.
		 */
		private boolean enabled;
		/**
		 * Sent as the templateId field of the form body.
		 */
		private String templateId;

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public String getTemplateId() {
			return templateId;
		}

		public void setTemplateId(String templateId) {
			this.templateId = templateId;
		}
	}
}
