/*
 * Generates numeric codes of a given length from a shared SecureRandom. Each digit is drawn
 * independently and leading zeros are kept, e.g. "0472" for n = 4.
 */
package com.lc.ibps.base.web.util;

import java.security.SecureRandom;

/** 验证码生成。 */
public final class CaptchaUtils {

	private static final SecureRandom RANDOM = new SecureRandom();

	private CaptchaUtils() {
	}

	/** n 位随机数字。 */
	public static String generateNum(int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) {
			sb.append(RANDOM.nextInt(10));
		}
		return sb.toString();
	}
}
