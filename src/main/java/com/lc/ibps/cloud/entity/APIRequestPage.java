/*
 * Paging parameters of a list request. Boxed Integers let a missing page number or limit stay null
 * and be told apart from zero.
 */
package com.lc.ibps.cloud.entity;

import java.io.Serializable;

/**
 * 列表请求的分页参数
 */
public class APIRequestPage implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer pageNo;
	private Integer limit;

	public APIRequestPage() {
	}

	public APIRequestPage(Integer pageNo, Integer limit) {
		this.pageNo = pageNo;
		this.limit = limit;
	}

	public Integer getPageNo() {
		return pageNo;
	}

	public void setPageNo(Integer pageNo) {
		this.pageNo = pageNo;
	}

	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}
}
