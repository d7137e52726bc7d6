/*
 * Precondition helper that turns a null check into a BaseException carrying the caller's state
 * code and message.
 */
package com.lc.ibps.base.core.exception;

/** 断言工具，不满足时抛出带状态码的 BaseException。 */
public final class Assert {

	private Assert() {
	}

	public static void notNull(Object obj, String message, int state) {
		if (obj == null) {
			throw new BaseException(state, message);
		}
	}
}
