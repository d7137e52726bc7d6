/*
 * Exception for a password that breaks the length policy. Besides the message, it keeps userId and
 * tenantId so that a handler can tell whose password needs changing.
 */
package com.lc.ibps.cloud.oauth.exception;

import com.lc.ibps.base.core.exception.BaseException;

/**
 * 密码长度不符合安全策略异常（带用户与租户）
 */
public class LengthCredentialsException extends BaseException {

	private static final long serialVersionUID = 1L;

	private final String userId;
	private final String tenantId;

	public LengthCredentialsException(String message, String userId, String tenantId) {
		super(message);
		this.userId = userId;
		this.tenantId = tenantId;
	}

	public String getUserId() {
		return userId;
	}

	public String getTenantId() {
		return tenantId;
	}
}
