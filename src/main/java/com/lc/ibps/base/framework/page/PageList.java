/*
 * An ArrayList holding one page of rows that also carries the PageResult giving page number, page
 * size and total count.
 */
package com.lc.ibps.base.framework.page;

import java.util.ArrayList;

/** 带分页结果的列表。 */
public class PageList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	private PageResult pageResult;

	public PageResult getPageResult() {
		return pageResult;
	}

	public void setPageResult(PageResult pageResult) {
		this.pageResult = pageResult;
	}
}
