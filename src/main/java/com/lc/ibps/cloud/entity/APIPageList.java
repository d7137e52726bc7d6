/*
 * Serializable response wrapper that pairs one page of items with a PageResult. Both are plain
 * mutable fields and stay null until set.
 */
package com.lc.ibps.cloud.entity;

import com.lc.ibps.base.framework.page.PageResult;

import java.io.Serializable;
import java.util.List;

/**
 * 分页列表结果
 */
public class APIPageList<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<T> dataResult;
	private PageResult pageResult;

	public List<T> getDataResult() {
		return dataResult;
	}

	public void setDataResult(List<T> dataResult) {
		this.dataResult = dataResult;
	}

	public PageResult getPageResult() {
		return pageResult;
	}

	public void setPageResult(PageResult pageResult) {
		this.pageResult = pageResult;
	}
}
