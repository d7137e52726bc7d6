/*
 * Extracts display text from the deepest cause in a throwable chain.
 */
package com.lc.ibps.base.core.util;

/** 异常信息提取。 */
public final class ExceptionUtil {

	private ExceptionUtil() {
	}

	/** 最内层原因的消息；无消息时为其类名。 */
	public static String analysisCause(Throwable e) {
		if (e == null) {
			return "";
		}
		Throwable root = e;
		// The self-reference check stops the loop when a cause points to itself.
		while (root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		String message = root.getMessage();
		// When the root has no message, its class name is returned, e.g.
		// "java.lang.NullPointerException".
		return message == null ? root.getClass().getName() : message;
	}
}
