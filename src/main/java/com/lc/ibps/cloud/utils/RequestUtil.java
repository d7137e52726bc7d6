/*
 * Finds the client IP for a request, in order: the first usable X-Forwarded-For entry, then
 * X-Real-IP, then the socket's remote address, and "unknown" when none is usable.
 */
package com.lc.ibps.cloud.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求工具类
 */
public class RequestUtil {

	private static final String UNKNOWN = "unknown";

	private RequestUtil() {
	}

	/**
	 * 客户端IP：X-Forwarded-For 的第一个地址，否则 X-Real-IP，否则远端地址
	 */
	public static String getIpAddr(HttpServletRequest request) {
		if (request == null) {
			return UNKNOWN;
		}
		String forwarded = request.getHeader("X-Forwarded-For");
		if (isKnown(forwarded)) {
			// Entries are checked left to right. For example, "unknown, A, B" yields A, the first
			// entry that is neither blank nor "unknown".
			for (String ip : forwarded.split(",")) {
				if (isKnown(ip)) {
					return ip.trim();
				}
			}
		}
		String realIp = request.getHeader("X-Real-IP");
		if (isKnown(realIp)) {
			return realIp.trim();
		}
		String remote = request.getRemoteAddr();
		return isKnown(remote) ? remote.trim() : UNKNOWN;
	}

	private static boolean isKnown(String ip) {
		// Null, blank and any casing of "unknown", with or without surrounding spaces, all count
		// as unusable.
		return ip != null && !ip.trim().isEmpty() && !UNKNOWN.equalsIgnoreCase(ip.trim());
	}
}
