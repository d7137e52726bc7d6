/*
 * Returns a copy of the current thread's SLF4J MDC map, or a new empty mutable map when no context
 * is set, so callers never get null.
 */
package com.lc.ibps.base.core.util;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.MDC;

/** 日志上下文（MDC）工具。 */
public final class LogUtil {

	private LogUtil() {
	}

	/** 当前线程 MDC 的副本，没有时为空 Map。 */
	public static Map<String, String> getMDC() {
		Map<String, String> map = MDC.getCopyOfContextMap();
		return map == null ? new HashMap<>() : map;
	}
}
