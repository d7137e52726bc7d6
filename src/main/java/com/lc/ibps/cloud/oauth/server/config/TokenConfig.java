/*
 * Binds the token.* properties. These cover whether tokens are JWTs, the JWT signing and
 * claim-encryption keys, the lifetimes of access tokens, refresh tokens and codes, refresh
 * behaviour, whether user contexts are cached directly, and switches for the code, password and
 * client grants. Defaults apply when a property is absent. The three grant settings start as new
 * objects, so their getters return non-null values unless a setter passes null.
 */
package com.lc.ibps.cloud.oauth.server.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 令牌配置（token.*）
 */
@Component
@ConfigurationProperties("token")
public class TokenConfig {

	/** 是否使用JWT令牌，否则为uuid令牌 */
	private Boolean jwt = false;
	/** JWT签名方式：RSA或HMAC */
	private String jwtType;
	/** JWT用户信息加密方式 */
	private String jwtEncryptName;
	/**
	 * ivKey, privateKey, publicKey and jwtSecret share names with JwtUtil.createToken parameters.
	 * There, the public and private keys are Base64 RSA keys (PEM headers are allowed), jwtSecret
	 * is the HMAC secret, and ivKey together with publicKey feeds user-claim encryption.
	 */
	private String ivKey;
	private String privateKey;
	private String publicKey;
	private String jwtSecret;
	/**
	 * JwtUtil.createToken adds an issuer or audience claim only when its value is not blank. Its
	 * secret parameter is the key passed along for user-claim encryption.
	 */
	private String issuer;
	private String audience;
	private String secret;
	/** 访问令牌有效期（秒） */
	private Integer expires = 7200;
	/** 刷新令牌有效期（秒） */
	private Integer remind = 86400;
	/** 授权码、登录状态有效期（秒） */
	private Integer acexpires = 300;
	/** JWT校验过期时间的宽限（秒） */
	private Integer jwtLeewaySeconds = 0;
	/** 是否返回用户ID */
	private boolean responseUid = false;
	/** 刷新令牌时是否校验客户端及用户信息 */
	private boolean refreshTokenValidComplex = false;
	/** 刷新令牌时是否换发刷新令牌 */
	private boolean refreshCycle = true;
	/** 用户上下文是否直接缓存到Redis */
	private boolean direct = false;
	private boolean directGzip = false;
	/** 缓存的用户上下文有效期（分钟） */
	private int directMinutes = 30;

	/**
	 * Each grant type has its own Authorization. With the defaults of enable true and single
	 * false, all three grants start enabled and without single login.
	 */
	private Authorization authorizationCode = new Authorization();
	private Authorization authorizationPassword = new Authorization();
	private Authorization authorizationClient = new Authorization();

	public Boolean getJwt() {
		return jwt;
	}

	/**
	 * A null-safe test. It returns false when jwt is false or null, while getJwt returns the raw
	 * Boolean, which binding may have set to null.
	 */
	public boolean isJwt() {
		return Boolean.TRUE.equals(jwt);
	}

	public void setJwt(Boolean jwt) {
		this.jwt = jwt;
	}

	public String getJwtType() {
		return jwtType;
	}

	public void setJwtType(String jwtType) {
		this.jwtType = jwtType;
	}

	public String getJwtEncryptName() {
		return jwtEncryptName;
	}

	public void setJwtEncryptName(String jwtEncryptName) {
		this.jwtEncryptName = jwtEncryptName;
	}

	public String getIvKey() {
		return ivKey;
	}

	public void setIvKey(String ivKey) {
		this.ivKey = ivKey;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getJwtSecret() {
		return jwtSecret;
	}

	public void setJwtSecret(String jwtSecret) {
		this.jwtSecret = jwtSecret;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getAudience() {
		return audience;
	}

	public void setAudience(String audience) {
		this.audience = audience;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	/**
	 * In clock terms, the defaults are 7200 seconds (two hours) for access tokens, 86400 (one day)
	 * for remind, and 300 (five minutes) for acexpires.
	 */
	public Integer getExpires() {
		return expires;
	}

	public void setExpires(Integer expires) {
		this.expires = expires;
	}

	public Integer getRemind() {
		return remind;
	}

	public void setRemind(Integer remind) {
		this.remind = remind;
	}

	public Integer getAcexpires() {
		return acexpires;
	}

	public void setAcexpires(Integer acexpires) {
		this.acexpires = acexpires;
	}

	/**
	 * The default of 0 allows no clock skew when expiry is checked.
	 */
	public Integer getJwtLeewaySeconds() {
		return jwtLeewaySeconds;
	}

	public void setJwtLeewaySeconds(Integer jwtLeewaySeconds) {
		this.jwtLeewaySeconds = jwtLeewaySeconds;
	}

	public boolean isResponseUid() {
		return responseUid;
	}

	public void setResponseUid(boolean responseUid) {
		this.responseUid = responseUid;
	}

	public boolean isRefreshTokenValidComplex() {
		return refreshTokenValidComplex;
	}

	public void setRefreshTokenValidComplex(boolean refreshTokenValidComplex) {
		this.refreshTokenValidComplex = refreshTokenValidComplex;
	}

	public boolean isRefreshCycle() {
		return refreshCycle;
	}

	public void setRefreshCycle(boolean refreshCycle) {
		this.refreshCycle = refreshCycle;
	}

	public boolean isDirect() {
		return direct;
	}

	public void setDirect(boolean direct) {
		this.direct = direct;
	}

	public boolean isDirectGzip() {
		return directGzip;
	}

	public void setDirectGzip(boolean directGzip) {
		this.directGzip = directGzip;
	}

	/**
	 * directMinutes is counted in minutes, unlike the token lifetimes, which are in seconds; the
	 * default is 30.
	 */
	public int getDirectMinutes() {
		return directMinutes;
	}

	public void setDirectMinutes(int directMinutes) {
		this.directMinutes = directMinutes;
	}

	public Authorization getAuthorizationCode() {
		return authorizationCode;
	}

	public void setAuthorizationCode(Authorization authorizationCode) {
		this.authorizationCode = authorizationCode;
	}

	public Authorization getAuthorizationPassword() {
		return authorizationPassword;
	}

	public void setAuthorizationPassword(Authorization authorizationPassword) {
		this.authorizationPassword = authorizationPassword;
	}

	public Authorization getAuthorizationClient() {
		return authorizationClient;
	}

	public void setAuthorizationClient(Authorization authorizationClient) {
		this.authorizationClient = authorizationClient;
	}

	/**
	 * 授权模式配置：是否启用、是否单端登录
	 */
	public static class Authorization {

		/**
		 * A missing property leaves the grant enabled and single login off.
		 */
		private boolean enable = true;
		private boolean single = false;

		public boolean isEnable() {
			return enable;
		}

		public void setEnable(boolean enable) {
			this.enable = enable;
		}

		public boolean isSingle() {
			return single;
		}

		public void setSingle(boolean single) {
			this.single = single;
		}
	}
}
