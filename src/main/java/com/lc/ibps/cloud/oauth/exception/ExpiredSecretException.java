/*
 * Exception for an expired client secret; only the message is kept, through BaseException.
 */
package com.lc.ibps.cloud.oauth.exception;

import com.lc.ibps.base.core.exception.BaseException;

/**
 * 客户端密钥已过期异常
 */
public class ExpiredSecretException extends BaseException {

	private static final long serialVersionUID = 1L;

	public ExpiredSecretException(String message) {
		super(message);
	}
}
