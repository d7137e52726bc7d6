/*
 * Approval states of a client grant, each tied to its lowercase string form through getValue.
 */
package com.lc.ibps.auth.constants;

/** 客户端授权的审批状态。 */
public enum ClientStatus {
	PASS("pass"),
	PEDDING("pedding"),
	NOPASS("nopass"),
	EXPIRED("expired");

	private final String value;

	ClientStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
