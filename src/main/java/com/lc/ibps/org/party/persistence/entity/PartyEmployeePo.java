/*
 * Serializable holder for one IBPS_PARTY_EMPLOYEE row as mapped by PartyEmployeeRepository; the
 * user queries join its mobile and email into PartyUserPo, and DefaultSpiUserService matches
 * tenant users on MOBILE_.
 */
package com.lc.ibps.org.party.persistence.entity;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 员工（IBPS_PARTY_EMPLOYEE，ID_ 与用户相同）
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PartyEmployeePo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds the same value as the user's ID_, which is the join key E.ID_ = U.ID_ in the user
	 * queries.
	 */
	private String id;
	private String name;
	private String status;
	private String mobile;
	private String email;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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
}
