/*
 * Exposes the id.type property as a Spring bean; when the property is absent, type defaults to
 * uuid.
 */
package com.lc.ibps.cloud.identifier.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 标识生成方式配置（uuid 或 SnowFlake）
 */
@Component
public class IdConfig {

	@Value("${id.type:uuid}")
	private String type;

	public String getType() {
		return type;
	}
}
