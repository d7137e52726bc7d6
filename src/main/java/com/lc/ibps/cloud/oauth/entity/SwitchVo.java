/*
 * Serializable request body for switching to another user or leaving a switch; its snake_case
 * fields follow the parameter names of the token endpoints.
 */
package com.lc.ibps.cloud.oauth.entity;

import java.io.Serializable;

/**
 * 切换用户请求对象
 */
public class SwitchVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String grant_type;
	private String client_id;
	private String client_secret;
	/**
	 * Username of the user the switch is made to, as named by the switchUser endpoint.
	 */
	private String username;
	private String access_token;
	/**
	 * Unlike the other fields, tenantId is camel case, so its request key is tenantId, not
	 * tenant_id.
	 */
	private String tenantId;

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

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}
