/*
 * Resolves message keys through the application context's MessageSource for the current thread's
 * locale.
 */
package com.lc.ibps.base.core.util;

import java.util.regex.Pattern;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * 国际化消息：按当前语言（无请求时为默认语言）读取 messages.properties，未知 key 原样返回。
 */
public final class I18nUtil {

	/** 没有参数时，去掉消息中未填充的占位符及其前面的冒号。 */
	private static final Pattern UNFILLED_ARG = Pattern.compile("[：:]?\\s*\\{\\d+\\}");

	private I18nUtil() {
	}

	public static String getMessage(String key, Object... args) {
		if (key == null) {
			return null;
		}
		Object[] realArgs = args == null || args.length == 0 ? null : args;
		// Passing the key as the default text makes an unknown key come back unchanged instead of
		// throwing. This call needs a started context, because getApplicationContext is null
		// before then.
		String message = AppUtil.getApplicationContext().getMessage(key, realArgs, key, LocaleContextHolder.getLocale());
		if (realArgs == null && message != null) {
			// For example, "Invalid value: {0}" called with no args becomes "Invalid value".
			message = UNFILLED_ARG.matcher(message).replaceAll("");
		}
		return message;
	}
}
