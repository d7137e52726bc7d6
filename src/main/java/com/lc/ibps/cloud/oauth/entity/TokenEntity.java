/*
 * Serializable token result returned by the token endpoints; the snake_case names make the
 * serialized keys access_token, refresh_token and so on.
 */
package com.lc.ibps.cloud.oauth.entity;

import java.io.Serializable;

/**
 * 令牌结果
 */
public class TokenEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * ApiTestBase.token reads this key, access_token, out of the data map of a password grant.
	 */
	private String access_token;
	private String refresh_token;
	private String primary_refresh_token;
	/**
	 * Integer rather than int, like remind_in, so the value can be absent as null in the result.
	 */
	private Integer expires_in;
	private Integer remind_in;
	private String uid;

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public void setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}

	public String getPrimary_refresh_token() {
		return primary_refresh_token;
	}

	public void setPrimary_refresh_token(String primary_refresh_token) {
		this.primary_refresh_token = primary_refresh_token;
	}

	public Integer getExpires_in() {
		return expires_in;
	}

	public void setExpires_in(Integer expires_in) {
		this.expires_in = expires_in;
	}

	public Integer getRemind_in() {
		return remind_in;
	}

	public void setRemind_in(Integer remind_in) {
		this.remind_in = remind_in;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
