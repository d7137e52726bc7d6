/*
 * Reads the configured database type from db.type through AppUtil, falling back to "h2" when
 * unset.
 */
package com.lc.ibps.base.datasource.util;

import com.lc.ibps.base.core.util.AppUtil;

/** 数据库信息。 */
public final class DbUtil {

	private DbUtil() {
	}

	/** 配置的数据库类型（db.type，默认 h2）。 */
	public static String getCurDBtype() {
		return AppUtil.getProperty("db.type", "h2");
	}
}
