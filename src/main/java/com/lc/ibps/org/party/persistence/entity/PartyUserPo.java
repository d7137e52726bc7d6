/*
 * Serializable user record, read by PartyUserRepository.map from IBPS_PARTY_USER left-joined to
 * IBPS_PARTY_EMPLOYEE, cached in Redis by DefaultPartyUserRepository and written by PartyUser;
 * mobile and email come from the joined employee and are null when there is none.
 */
package com.lc.ibps.org.party.persistence.entity;

import java.io.Serializable;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 用户（IBPS_PARTY_USER，手机与邮箱取自同 ID_ 的员工）
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PartyUserPo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String account;
	/**
	 * Holds whatever was last set: the SHA-256 digest when read from the database or after
	 * PartyUser.updatePassword, and plain text when a caller puts in a new password before that
	 * call.
	 */
	private String password;
	private String fullname;
	private String isSuper;
	private String tenantId;
	private String mobile;
	private String email;
	private Date createTime;
	private Date updateTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 用户ID，即 id
	 */
	public String getUserId() {
		// Jackson also writes this getter out as a userId property; on reading, ignoreUnknown
		// drops it, because there is no setter for it.
		return id;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getIsSuper() {
		return isSuper;
	}

	public void setIsSuper(String isSuper) {
		this.isSuper = isSuper;
	}

	/**
	 * 是否超级管理员（IS_SUPER_ 为 Y）
	 */
	public boolean isSuper() {
		// Only the exact string Y counts, so "y", "N" and null all give false. Jackson also treats
		// this method as a boolean getter, so serialized output carries a super property beside
		// isSuper.
		return "Y".equals(isSuper);
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
