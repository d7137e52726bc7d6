/*
 * Serializable request body for applying for an authorization code; the snake_case field names are
 * the request keys the body binds to.
 */
package com.lc.ibps.cloud.oauth.entity;

import java.io.Serializable;

/**
 * 授权码请求对象
 */
public class AuthorizeVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String client_id;
	/**
	 * Login state string, as returned by the user login endpoint and held in Redis against the
	 * account.
	 */
	private String login_state;
	private String state;

	public String getClient_id() {
		return client_id;
	}

	public void setClient_id(String client_id) {
		this.client_id = client_id;
	}

	public String getLogin_state() {
		return login_state;
	}

	public void setLogin_state(String login_state) {
		this.login_state = login_state;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
