/*
 * Enumerates employee statuses, each tied to the lowercase string that getValue() returns and
 * PartyEmployee writes into STATUS_.
 */
package com.lc.ibps.api.org.constant;

/** 用户（员工）状态。 */
public enum UserStatus {
	ACTIVED("actived"),
	INACTIVE("inactive"),
	LOCKED("locked"),
	EXPIRED("expired"),
	DISABLED("disabled"),
	DELETED("deleted");

	private final String value;

	UserStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
