/*
 * Signals a wrong password; UserProvider.loginFailedState turns it into the
 * ILLEGAL_ACCOUNT_PASSWORD state code.
 */
package com.lc.ibps.cloud.oauth.exception;

import com.lc.ibps.base.core.exception.BaseException;

/**
 * 密码错误异常
 */
public class IncorrectCredentialsException extends BaseException {

	private static final long serialVersionUID = 1L;

	public IncorrectCredentialsException(String message) {
		super(message);
	}
}
