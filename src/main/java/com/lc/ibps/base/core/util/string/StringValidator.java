/*
 * Regex checks for 11-digit numbers starting with 1 and for dotted IPv4 addresses with an optional
 * port. Null input is never valid.
 */
package com.lc.ibps.base.core.util.string;

import java.util.regex.Pattern;

/** 字符串格式校验。 */
public final class StringValidator {

	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
	/**
	 * Each octet is 0–255 with no leading zeros: "255", "10" and "0" match, while "256" and "01"
	 * do not.
	 */
	private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
	/**
	 * The port part is one to five digits with no range check, e.g. ":80" or ":99999".
	 */
	private static final Pattern IP = Pattern.compile("^(" + OCTET + "\\.){3}" + OCTET + "(:\\d{1,5})?$");

	private StringValidator() {
	}

	/** 11 位数字，以 1 开头。 */
	public static boolean isMobile(String str) {
		return str != null && MOBILE.matcher(str).matches();
	}

	/** IPv4 地址，可带端口。 */
	public static boolean isIp(String str) {
		return str != null && IP.matcher(str).matches();
	}
}
