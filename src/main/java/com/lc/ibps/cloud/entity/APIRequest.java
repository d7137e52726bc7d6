/*
 * Serializable JSON body for list endpoints: a list of free-form parameter maps plus an optional
 * paging object. Both stay null until set.
 */
package com.lc.ibps.cloud.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 列表请求的JSON请求体
 */
public class APIRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Map<String, Object>> parameters;
	private APIRequestPage requestPage;

	public List<Map<String, Object>> getParameters() {
		return parameters;
	}

	public void setParameters(List<Map<String, Object>> parameters) {
		this.parameters = parameters;
	}

	public APIRequestPage getRequestPage() {
		return requestPage;
	}

	public void setRequestPage(APIRequestPage requestPage) {
		this.requestPage = requestPage;
	}
}
