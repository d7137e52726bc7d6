/*
 * Immutable paging request that holds a 1-based page number and a page size. It derives the
 * zero-based offset of the page's first row.
 */
package com.lc.ibps.api.base.page;

/** 分页参数：页码（从 1 开始）与每页条数。 */
public class Page {

	private int pageNo;
	private int pageSize;

	public Page(int pageNo, int pageSize) {
		this.pageNo = pageNo;
		this.pageSize = pageSize;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	/** 本页第一条记录的下标（从 0 开始）。 */
	public int getStartIndex() {
		// Page 3 of size 10 gives (3-1)*10 = 20, and page 1 always gives 0.
		return (pageNo - 1) * pageSize;
	}
}
