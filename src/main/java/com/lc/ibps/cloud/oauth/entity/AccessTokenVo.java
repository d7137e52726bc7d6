/*
 * Mutable serializable bean for the fields of a token request. Its snake_case property names, such
 * as grant_type and client_id, match the request field names, so binders map them without
 * renaming. Different grant modes use different subsets of the fields, and nothing here validates
 * them.
 */
package com.lc.ibps.cloud.oauth.entity;

import java.io.Serializable;

/**
 * 访问令牌请求对象
 */
public class AccessTokenVo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * GrantType.isValid checks strings like this one against the known grant values, such as
	 * "password_credentials".
	 */
	private String grant_type;
	private String client_id;
	private String client_secret;
	private String username;
	/**
	 * Stored as received; EncryptUtil.decryptPassword can turn it into plain text when
	 * user.client-encrypt.encrypt is true.
	 */
	private String password;
	private String captcha;
	private String phoneCaptcha;
	private String loginState;
	private String requestId;
	private String captchaType;
	/**
	 * The refresh token, authorization code and redirect URI are plain strings with no format
	 * checks here.
	 */
	private String refresh_token;
	private String authorize_code;
	private String redirect_uri;

	public String getGrant_type() {
		return grant_type;
	}

	public void setGrant_type(String grant_type) {
		this.grant_type = grant_type;
	}

	public String getClient_id() {
		return client_id;
	}

	public void setClient_id(String client_id) {
		this.client_id = client_id;
	}

	public String getClient_secret() {
		return client_secret;
	}

	public void setClient_secret(String client_secret) {
		this.client_secret = client_secret;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCaptcha() {
		return captcha;
	}

	public void setCaptcha(String captcha) {
		this.captcha = captcha;
	}

	public String getPhoneCaptcha() {
		return phoneCaptcha;
	}

	public void setPhoneCaptcha(String phoneCaptcha) {
		this.phoneCaptcha = phoneCaptcha;
	}

	public String getLoginState() {
		return loginState;
	}

	public void setLoginState(String loginState) {
		this.loginState = loginState;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getCaptchaType() {
		return captchaType;
	}

	public void setCaptchaType(String captchaType) {
		this.captchaType = captchaType;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public void setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}

	public String getAuthorize_code() {
		return authorize_code;
	}

	public void setAuthorize_code(String authorize_code) {
		this.authorize_code = authorize_code;
	}

	public String getRedirect_uri() {
		return redirect_uri;
	}

	public void setRedirect_uri(String redirect_uri) {
		this.redirect_uri = redirect_uri;
	}
}
