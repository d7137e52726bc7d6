/*
 * Exception for an expired account; the constructor forwards a single message to BaseException.
 */
package com.lc.ibps.cloud.oauth.exception;

import com.lc.ibps.base.core.exception.BaseException;

/**
 * 账号已过期异常
 */
public class ExpiredAccountException extends BaseException {

	private static final long serialVersionUID = 1L;

	public ExpiredAccountException(String message) {
		super(message);
	}
}
