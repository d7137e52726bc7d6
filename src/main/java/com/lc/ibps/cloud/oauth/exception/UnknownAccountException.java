/*
 * Signals that no account matches; loginFailedState answers with a register-first state when
 * registration is enabled.
 */
package com.lc.ibps.cloud.oauth.exception;

import com.lc.ibps.base.core.exception.BaseException;

/**
 * 账号不存在异常
 */
public class UnknownAccountException extends BaseException {

	private static final long serialVersionUID = 1L;

	public UnknownAccountException(String message) {
		super(message);
	}
}
