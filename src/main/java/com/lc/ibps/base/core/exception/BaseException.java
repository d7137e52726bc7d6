/*
 * Unchecked exception that carries an integer state code and optional message arguments. The
 * message-only constructor defaults the state to StateEnum.ILLEGAL_REQUEST.
 */
package com.lc.ibps.base.core.exception;

import com.lc.ibps.api.base.constants.StateEnum;

/** 平台运行时异常，带状态码与消息参数。 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int state;
	private final Object[] args;

	public BaseException(String message) {
		this(StateEnum.ILLEGAL_REQUEST.getCode(), message);
	}

	public BaseException(int state, String message, Object... args) {
		super(message);
		this.state = state;
		// Clones the array so later edits to the caller's array don't change the exception. Null
		// varargs become an empty array, so getArgs never returns null.
		this.args = args == null ? new Object[0] : args.clone();
	}

	public int getState() {
		return state;
	}

	public Object[] getArgs() {
		return args.clone();
	}
}
