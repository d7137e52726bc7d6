/*
 * Immutable input to JwtUtil.createToken. jti becomes the JWT ID, and grantType and clientId
 * become claims. The user supplies the account, user_id and tenant_id claims, so a null user gives
 * a token with no user claims.
 */
package com.lc.ibps.cloud.oauth.entity;

import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

import java.io.Serializable;

/**
 * 令牌生成的上下文（令牌标识、授权类型、客户端与用户）
 */
public class ContextDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String jti;
	private final String grantType;
	private final String clientId;
	private final PartyUserPo user;

	public ContextDTO(String jti, String grantType, String clientId, PartyUserPo user) {
		this.jti = jti;
		this.grantType = grantType;
		this.clientId = clientId;
		this.user = user;
	}

	public String getJti() {
		return jti;
	}

	public String getGrantType() {
		return grantType;
	}

	public String getClientId() {
		return clientId;
	}

	public PartyUserPo getUser() {
		return user;
	}
}
