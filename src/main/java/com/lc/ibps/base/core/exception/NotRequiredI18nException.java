/*
 * Exception carrying an explicit state code and a message, both handed unchanged to BaseException.
 */
package com.lc.ibps.base.core.exception;

/** 消息已是最终文本、无需国际化处理的异常。 */
public class NotRequiredI18nException extends BaseException {

	private static final long serialVersionUID = 1L;

	public NotRequiredI18nException(int state, String message) {
		super(state, message);
	}
}
