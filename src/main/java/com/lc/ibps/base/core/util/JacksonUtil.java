/*
 * Serializes objects to JSON with one shared ObjectMapper that has every module found on the
 * classpath registered. Jackson's checked errors become IllegalArgumentException.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/** JSON 序列化。 */
public final class JacksonUtil {

	/**
	 * A configured ObjectMapper is thread-safe, so one instance serves all callers.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().findAndRegisterModules();

	private JacksonUtil() {
	}

	public static String toJsonString(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("cannot write json: " + e.getOriginalMessage(), e);
		}
	}
}
