/*
 * An immutable record of one user switch, set once through the constructor. SwitchUserEvent
 * carries it to SwitchUserListener, which logs all four fields and stores account and username in
 * the log record.
 */
package com.lc.ibps.cloud.oauth.server.event;

/**
 * 切换用户的记录：谁（account、fullname）切换到了谁（username），在哪个租户
 */
public class SwitchUserModel {

	/** 切换前（管理员）的账号 */
	private final String account;
	/** 切换前（管理员）的姓名 */
	private final String fullname;
	/** 切换到的账号 */
	private final String username;
	/** 租户ID */
	private final String tenantId;

	public SwitchUserModel(String account, String fullname, String username, String tenantId) {
		this.account = account;
		this.fullname = fullname;
		this.username = username;
		this.tenantId = tenantId;
	}

	public String getAccount() {
		return account;
	}

	public String getFullname() {
		return fullname;
	}

	public String getUsername() {
		return username;
	}

	public String getTenantId() {
		return tenantId;
	}
}
