/*
 * Base class for service providers. It offers the current servlet request, a paged query filter
 * built from API request paging, conversion of query lists into API page results, and a uniform
 * way to record an error in an API result. The helpers keep no state between calls; the request
 * comes from Spring's thread-bound holder.
 */
package com.lc.ibps.cloud.provider;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIRequestPage;
import com.lc.ibps.cloud.entity.APIResult;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 服务提供者的公共基类
 */
public class GenericProvider {

	private static final Logger logger = LoggerFactory.getLogger(GenericProvider.class);

	/** 默认页码 */
	private static final int DEFAULT_PAGE_NO = 1;
	/** 默认每页条数 */
	private static final int DEFAULT_PAGE_SIZE = 20;

	/**
	 * 当前请求，不在请求线程中时为 null
	 */
	protected HttpServletRequest getRequest() {
		// Spring binds the attributes to the thread that handles the request, so other threads,
		// such as pool threads, get null here.
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		if (attributes instanceof ServletRequestAttributes) {
			return ((ServletRequestAttributes) attributes).getRequest();
		}
		return null;
	}

	/**
	 * 由请求的分页参数构造查询过滤器，缺省第1页、每页20条
	 */
	protected QueryFilter getQueryFilter(APIRequest request) {
		int pageNo = DEFAULT_PAGE_NO;
		int pageSize = DEFAULT_PAGE_SIZE;
		// A null request or missing page block keeps both defaults.
		APIRequestPage requestPage = request == null ? null : request.getRequestPage();
		if (requestPage != null) {
			// Null or non-positive values fall back one field at a time. For example, pageNo 0
			// with limit 50 gives page 1 with 50 rows.
			if (requestPage.getPageNo() != null && requestPage.getPageNo() > 0) {
				pageNo = requestPage.getPageNo();
			}
			if (requestPage.getLimit() != null && requestPage.getLimit() > 0) {
				pageSize = requestPage.getLimit();
			}
		}
		QueryFilter queryFilter = new DefaultQueryFilter();
		queryFilter.setPage(new Page(pageNo, pageSize));
		return queryFilter;
	}

	/**
	 * 列表转为分页结果，分页信息取自 PageList
	 */
	protected <T> APIPageList<T> getAPIPageList(List<T> list) {
		APIPageList<T> pageList = new APIPageList<>();
		pageList.setDataResult(list);
		// Only a PageList carries paging totals. A plain list gets data but no page result.
		if (list instanceof PageList) {
			pageList.setPageResult(((PageList<T>) list).getPageResult());
		}
		return pageList;
	}

	/**
	 * 设置异常结果并记录日志
	 */
	protected void setExceptionResult(APIResult<?> result, int state, String text, Exception e) {
		// Fills state, message and cause together, then logs the text with the full stack trace at
		// error level.
		result.setState(state);
		result.setMessage(text);
		result.setCause(ExceptionUtil.analysisCause(e));
		logger.error(text, e);
	}
}
