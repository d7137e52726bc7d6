/*
 * One row of a token listing. It holds a refresh token and an access token, each with a lifetime
 * given both as a number of seconds and as a Date, plus the identity the tokens belong to and that
 * identity's type. Every field starts null.
 */
package com.lc.ibps.cloud.oauth.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 令牌列表项
 */
public class TokenVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String refreshToken;
	/**
	 * The seconds and the Date are independent fields. Nothing here derives one from the other, so
	 * whoever fills the row must set both so that they agree.
	 */
	private Long refreshTokenTtlSeconds;
	private Date refreshTokenTtlDate;
	private String identityType;
	private String identity;
	private String accessToken;
	/**
	 * The same holds for the access token. Its seconds and Date are stored separately, and either
	 * can be left null because the types are boxed.
	 */
	private Long accessTokenTtlSeconds;
	private Date accessTokenTtlDate;

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public Long getRefreshTokenTtlSeconds() {
		return refreshTokenTtlSeconds;
	}

	public void setRefreshTokenTtlSeconds(Long refreshTokenTtlSeconds) {
		this.refreshTokenTtlSeconds = refreshTokenTtlSeconds;
	}

	public Date getRefreshTokenTtlDate() {
		return refreshTokenTtlDate;
	}

	public void setRefreshTokenTtlDate(Date refreshTokenTtlDate) {
		this.refreshTokenTtlDate = refreshTokenTtlDate;
	}

	public String getIdentityType() {
		return identityType;
	}

	public void setIdentityType(String identityType) {
		this.identityType = identityType;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public Long getAccessTokenTtlSeconds() {
		return accessTokenTtlSeconds;
	}

	public void setAccessTokenTtlSeconds(Long accessTokenTtlSeconds) {
		this.accessTokenTtlSeconds = accessTokenTtlSeconds;
	}

	public Date getAccessTokenTtlDate() {
		return accessTokenTtlDate;
	}

	public void setAccessTokenTtlDate(Date accessTokenTtlDate) {
		this.accessTokenTtlDate = accessTokenTtlDate;
	}
}
