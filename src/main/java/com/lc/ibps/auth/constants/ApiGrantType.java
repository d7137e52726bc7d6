/*
 * Maps each kind of token holder to the lowercase string that getValue returns for it.
 */
package com.lc.ibps.auth.constants;

/** 令牌持有者的身份类型：客户端或用户。 */
public enum ApiGrantType {
	CLIENT("client"),
	USER("user");

	private final String value;

	ApiGrantType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
