/*
 * Exception for a client whose approval is still pending; it holds only a message.
 */
package com.lc.ibps.cloud.oauth.exception;

import com.lc.ibps.base.core.exception.BaseException;

/**
 * 客户端审批中异常
 */
public class PenddingException extends BaseException {

	private static final long serialVersionUID = 1L;

	public PenddingException(String message) {
		super(message);
	}
}
