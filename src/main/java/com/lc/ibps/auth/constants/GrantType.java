/*
 * Grant modes a client may request, each with the string form that isValid checks raw input
 * against.
 */
package com.lc.ibps.auth.constants;

/** 客户端可申请的授权模式。 */
public enum GrantType {
	CODE("authorization_code"),
	PASSWORD("password_credentials"),
	CLIENT("client_credentials");

	private final String value;

	GrantType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/** 是否为已知的授权模式。 */
	public static boolean isValid(String value) {
		// Matches the string value, not the constant name: "password_credentials" is valid and
		// "PASSWORD" is not. A null argument returns false.
		for (GrantType type : values()) {
			if (type.value.equals(value)) {
				return true;
			}
		}
		return false;
	}
}
