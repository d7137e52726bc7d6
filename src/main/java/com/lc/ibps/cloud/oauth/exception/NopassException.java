/*
 * Exception for a client whose approval was rejected; it holds only a message.
 */
package com.lc.ibps.cloud.oauth.exception;

import com.lc.ibps.base.core.exception.BaseException;

/**
 * 客户端审批未通过异常
 */
public class NopassException extends BaseException {

	private static final long serialVersionUID = 1L;

	public NopassException(String message) {
		super(message);
	}
}
