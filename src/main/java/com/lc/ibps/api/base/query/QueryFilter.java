/*
 * Describes a query as an optional page plus ordered field conditions. Each condition is added
 * with a display value, a real value and a comparison operator.
 */
package com.lc.ibps.api.base.query;

import com.lc.ibps.api.base.page.Page;

import java.util.Map;

/** 查询过滤器：等值条件与分页。 */
public interface QueryFilter {

	Page getPage();

	void setPage(Page page);

	/** 只取一条记录（第 1 页，每页 1 条）。 */
	void setPageLimitOne();

	void addFilterWithRealValue(String field, Object value, Object realValue, QueryOP op);

	/** 字段 → 实际值，按加入顺序。 */
	Map<String, Object> getFilters();
}
