/*
 * Spring component that hands out snowflake ids as decimal strings from Hutool's shared Snowflake
 * instance.
 */
package com.lc.ibps.cloud.identifier;

import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.util.IdUtil;

import org.springframework.stereotype.Component;

/**
 * 雪花算法标识生成器
 */
@Component
public class IdGenerator {

	private final Snowflake snowflake = IdUtil.getSnowflake();

	public String getId() {
		return snowflake.nextIdStr();
	}
}
