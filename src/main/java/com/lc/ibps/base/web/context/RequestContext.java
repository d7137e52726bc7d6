/*
 * Fetches the servlet request that Spring binds to the current thread. It returns null off request
 * threads or when the bound attributes are not servlet-based.
 */
package com.lc.ibps.base.web.context;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** 当前线程的 HTTP 请求。 */
public final class RequestContext {

	private RequestContext() {
	}

	/** 当前请求，不在请求线程中时为 null。 */
	public static HttpServletRequest getHttpServletRequest() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		// instanceof is false for null, so no separate null check is needed.
		if (attributes instanceof ServletRequestAttributes) {
			return ((ServletRequestAttributes) attributes).getRequest();
		}
		return null;
	}
}
