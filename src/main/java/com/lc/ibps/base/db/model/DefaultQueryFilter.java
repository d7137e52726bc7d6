/*
 * In-memory QueryFilter that keeps conditions in a LinkedHashMap, so iteration follows insertion
 * order. The page is null until set.
 */
package com.lc.ibps.base.db.model;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;

import java.util.LinkedHashMap;
import java.util.Map;

/** 默认查询过滤器：按加入顺序保存的等值条件与分页。 */
public class DefaultQueryFilter implements QueryFilter {

	private Page page;
	private final Map<String, Object> filters = new LinkedHashMap<>();

	@Override
	public Page getPage() {
		return page;
	}

	@Override
	public void setPage(Page page) {
		this.page = page;
	}

	@Override
	public void setPageLimitOne() {
		this.page = new Page(1, 1);
	}

	/** QueryOP 只有 EQUAL：条件为 field = realValue。 */
	@Override
	public void addFilterWithRealValue(String field, Object value, Object realValue, QueryOP op) {
		// Only field and realValue are kept; value and op are dropped. A repeated field replaces
		// the earlier value but keeps its original position.
		filters.put(field, realValue);
	}

	@Override
	public Map<String, Object> getFilters() {
		// Returns the live map, so a caller's changes alter this filter.
		return filters;
	}
}
