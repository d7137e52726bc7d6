/*
 * Authorization scopes a client may hold, currently only sso. isValid checks a raw string
 * case-sensitively, and null gives false.
 */
package com.lc.ibps.auth.constants;

/** 客户端的授权域。 */
public enum Scope {
	SSO("sso");

	private final String value;

	Scope(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/** 是否为已知的授权域。 */
	public static boolean isValid(String value) {
		for (Scope scope : values()) {
			if (scope.value.equals(value)) {
				return true;
			}
		}
		return false;
	}
}
