/*
 * Finds the caller's access token in the current HTTP request, trying two header spellings before
 * the access_token parameter.
 */
package com.lc.ibps.base.web.context;

import com.lc.ibps.base.core.util.string.StringUtil;

import javax.servlet.http.HttpServletRequest;

/** 当前请求的上下文信息。 */
public final class ContextUtil {

	private ContextUtil() {
	}

	/** 请求头 X-Authorization-access_token 或 X-Authorization-access-token，否则参数 access_token；无请求时为 null。 */
	public static String getCurrentAccessToken() {
		HttpServletRequest request = RequestContext.getHttpServletRequest();
		if (request == null) {
			return null;
		}
		String token = request.getHeader("X-Authorization-access_token");
		// Blank counts as missing, so an empty header falls through to the next source. The final
		// result may still be null or blank.
		if (StringUtil.isBlank(token)) {
			token = request.getHeader("X-Authorization-access-token");
		}
		if (StringUtil.isBlank(token)) {
			token = request.getParameter("access_token");
		}
		return token;
	}
}
