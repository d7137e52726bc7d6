/*
 * Signals an account not yet activated; UserProvider.loginFailedState maps it to
 * ILLEGAL_ACCOUNT_INACTIVE.
 */
package com.lc.ibps.cloud.oauth.exception;

import com.lc.ibps.base.core.exception.BaseException;

/**
 * 账号未激活异常
 */
public class InactiveException extends BaseException {

	private static final long serialVersionUID = 1L;

	public InactiveException(String message) {
		super(message);
	}
}
