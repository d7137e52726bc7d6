/*
 * Null-tolerant blank checks, where whitespace-only text counts as blank, plus varargs
 * concatenation. For example, build("a", null, 1) gives "anull1", and build() gives "".
 */
package com.lc.ibps.base.core.util.string;

/** 字符串工具。 */
public final class StringUtil {

	private StringUtil() {
	}

	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/** 依次拼接各部分，null 拼为 "null"（同 StringBuilder.append）。 */
	public static String build(Object... parts) {
		StringBuilder sb = new StringBuilder();
		if (parts != null) {
			for (Object part : parts) {
				sb.append(part);
			}
		}
		return sb.toString();
	}
}
