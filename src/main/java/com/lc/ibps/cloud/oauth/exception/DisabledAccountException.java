/*
 * Exception for a disabled account; it carries only a message, which is passed to BaseException.
 */
package com.lc.ibps.cloud.oauth.exception;

import com.lc.ibps.base.core.exception.BaseException;

/**
 * 账号已停用异常
 */
public class DisabledAccountException extends BaseException {

	private static final long serialVersionUID = 1L;

	public DisabledAccountException(String message) {
		super(message);
	}
}
