/*
 * Serializable holder for one password-policy row, filled by UserSecurityRepository; tenantId is
 * null for the shared default policy.
 */
package com.lc.ibps.org.auth.persistence.entity;

import java.io.Serializable;

/**
 * 密码安全策略（IBPS_USER_SECURITY，timeLimit 为密码有效天数）
 */
public class UserSecurityPo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String tenantId;
	/**
	 * The int fields are 0 when unset, and the repository maps a NULL column to 0 as well (JDBC
	 * getInt), so 0 and a missing value look the same.
	 */
	private int minLength;
	private int maxLength;
	private int timeLimit;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public int getMinLength() {
		return minLength;
	}

	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public int getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit(int timeLimit) {
		this.timeLimit = timeLimit;
	}
}
