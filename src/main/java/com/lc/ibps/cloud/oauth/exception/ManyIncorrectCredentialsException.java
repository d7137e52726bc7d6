/*
 * Exception for repeated wrong passwords; it carries only the message handed to BaseException.
 */
package com.lc.ibps.cloud.oauth.exception;

import com.lc.ibps.base.core.exception.BaseException;

/**
 * 多次密码错误异常
 */
public class ManyIncorrectCredentialsException extends BaseException {

	private static final long serialVersionUID = 1L;

	public ManyIncorrectCredentialsException(String message) {
		super(message);
	}
}
