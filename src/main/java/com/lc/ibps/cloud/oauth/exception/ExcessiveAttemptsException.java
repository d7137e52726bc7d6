/*
 * Exception for too many login attempts; it holds only the message given to BaseException.
 */
package com.lc.ibps.cloud.oauth.exception;

import com.lc.ibps.base.core.exception.BaseException;

/**
 * 登录尝试次数过多异常
 */
public class ExcessiveAttemptsException extends BaseException {

	private static final long serialVersionUID = 1L;

	public ExcessiveAttemptsException(String message) {
		super(message);
	}
}
