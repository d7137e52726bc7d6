/*
 * Login request credentials, filled through the no-argument constructor and the setters.
 */
package com.lc.ibps.cloud.oauth.entity;

import java.io.Serializable;

/**
 * 用户登录请求对象
 */
public class LoginVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;
	private String password;
	private String clientKey;
	private String tenantId;
	private String check_code;

	public LoginVo() {
	}

	/**
	 * Leaves check_code null. InnerContextUtil.createContextData builds a LoginVo this way with
	 * only account and tenantId set, passing null for password and clientKey, just to look a user
	 * up.
	 */
	public LoginVo(String username, String password, String clientKey, String tenantId) {
		this.username = username;
		this.password = password;
		this.clientKey = clientKey;
		this.tenantId = tenantId;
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

	public String getClientKey() {
		return clientKey;
	}

	public void setClientKey(String clientKey) {
		this.clientKey = clientKey;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getCheck_code() {
		return check_code;
	}

	public void setCheck_code(String check_code) {
		this.check_code = check_code;
	}
}
