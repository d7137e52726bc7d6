/*
 * Serializable registration record mapped to IBPS_REG_DATA, written by RegData and read by
 * RegDataRepository; Jackson ignores unknown JSON fields when reading it.
 */
package com.lc.ibps.register.persistence.entity;

import java.io.Serializable;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 注册资料（IBPS_REG_DATA，validCode 不入库）
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegDataPo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String mobile;
	/**
	 * Plain text when it comes from a request, and the SHA-256 digest once RegData has saved it or
	 * RegDataRepository has loaded it.
	 */
	private String passWd;
	/**
	 * No SQL in RegData or RegDataRepository reads or writes this field, so a loaded record always
	 * has it null.
	 */
	private String validCode;
	private String source;
	private String name;
	private String email;
	private Date lastLoginTime;
	/**
	 * Long rather than long, so a NULL LOGIN_TIMES_ stays null instead of becoming 0, both when
	 * read and when RegData.create inserts it.
	 */
	private Long loginTimes;
	/**
	 * RegData.create overwrites this with the insert time, and RegData.update writes it back
	 * unchanged.
	 */
	private Date createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPassWd() {
		return passWd;
	}

	public void setPassWd(String passWd) {
		this.passWd = passWd;
	}

	public String getValidCode() {
		return validCode;
	}

	public void setValidCode(String validCode) {
		this.validCode = validCode;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Date getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(Date lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public Long getLoginTimes() {
		return loginTimes;
	}

	public void setLoginTimes(Long loginTimes) {
		this.loginTimes = loginTimes;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
