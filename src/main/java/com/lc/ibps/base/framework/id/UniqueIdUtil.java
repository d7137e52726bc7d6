/*
 * Returns the next id from Hutool's shared snowflake generator as a decimal string.
 */
package com.lc.ibps.base.framework.id;

import cn.hutool.core.util.IdUtil;

/** 全局唯一 ID（雪花算法）。 */
public final class UniqueIdUtil {

	private UniqueIdUtil() {
	}

	public static String getId() {
		return IdUtil.getSnowflakeNextIdStr();
	}
}
