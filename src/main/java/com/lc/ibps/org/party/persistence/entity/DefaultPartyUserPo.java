/*
 * PartyUserPo plus the STATUS_ of the employee with the same ID_, as filled by
 * PartyUserRepository.map; status is null when no employee row joins.
 */
package com.lc.ibps.org.party.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 带员工状态的用户
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DefaultPartyUserPo extends PartyUserPo {

	private static final long serialVersionUID = 1L;

	private String status;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
