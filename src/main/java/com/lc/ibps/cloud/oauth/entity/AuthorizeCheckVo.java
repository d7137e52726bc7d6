/*
 * Request body for a third-party authorization check: login credentials in a nested LoginVo, plus
 * response_type, client_id, redirect_uri and a check_code. The fields use snake_case so that the
 * property names match the request parameter names.
 */
package com.lc.ibps.cloud.oauth.entity;

import java.io.Serializable;

/**
 * 第三方平台授权请求对象
 */
public class AuthorizeCheckVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private LoginVo loginVo;
	private String response_type;
	private String client_id;
	/**
	 * LoginVo also has a check_code field. The two are separate, and nothing here copies one into
	 * the other.
	 */
	private String check_code;
	private String redirect_uri;

	public LoginVo getLoginVo() {
		return loginVo;
	}

	public void setLoginVo(LoginVo loginVo) {
		this.loginVo = loginVo;
	}

	public String getResponse_type() {
		return response_type;
	}

	public void setResponse_type(String response_type) {
		this.response_type = response_type;
	}

	public String getClient_id() {
		return client_id;
	}

	public void setClient_id(String client_id) {
		this.client_id = client_id;
	}

	public String getCheck_code() {
		return check_code;
	}

	public void setCheck_code(String check_code) {
		this.check_code = check_code;
	}

	public String getRedirect_uri() {
		return redirect_uri;
	}

	public void setRedirect_uri(String redirect_uri) {
		this.redirect_uri = redirect_uri;
	}
}
