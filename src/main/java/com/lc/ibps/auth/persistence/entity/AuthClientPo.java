/*
 * Serializable bean that mirrors one row of IBPS_AUTH_CLIENT as filled by AuthClientRepository's
 * row mapper. It has plain getters and setters and no validation or conversion. Jackson ignores
 * unknown JSON properties when reading it, so extra fields don't fail deserialization.
 */
package com.lc.ibps.auth.persistence.entity;

import java.io.Serializable;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 授权客户端（IBPS_AUTH_CLIENT）
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthClientPo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * External client identifier and the lookup key of AuthClientRepository.getByClientId4Cache;
	 * it is distinct from the row id.
	 */
	private String clientId;
	private String clientSecret;
	private String clientUri;
	private String scope;
	/**
	 * Grant types as one raw string taken straight from GRANT_TYPES_; this class doesn't split or
	 * check it against GrantType.
	 */
	private String grantTypes;
	/**
	 * Raw status text as stored, not converted to ClientStatus here.
	 */
	private String status;
	/**
	 * Null when EXPIRE_TIME_ is null; otherwise the database timestamp as a Date at millisecond
	 * precision.
	 */
	private Date expireTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getClientUri() {
		return clientUri;
	}

	public void setClientUri(String clientUri) {
		this.clientUri = clientUri;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getGrantTypes() {
		return grantTypes;
	}

	public void setGrantTypes(String grantTypes) {
		this.grantTypes = grantTypes;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(Date expireTime) {
		this.expireTime = expireTime;
	}
}
