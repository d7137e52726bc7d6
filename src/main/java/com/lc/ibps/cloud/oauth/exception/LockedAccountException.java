/*
 * Exception for a locked account; UserLimitConfig.verifyNoLogin throws it for accounts on the
 * no-login list.
 */
package com.lc.ibps.cloud.oauth.exception;

import com.lc.ibps.base.core.exception.BaseException;

/**
 * 账号已锁定异常
 */
public class LockedAccountException extends BaseException {

	private static final long serialVersionUID = 1L;

	public LockedAccountException(String message) {
		super(message);
	}
}
