/*
 * Immutable ordered key-value bag built through a fluent Builder. build copies the builder's map
 * into an unmodifiable map, so later adds on the same builder don't affect instances already
 * built.
 */
package com.lc.ibps.base.framework.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** 操作参数（键值对），由 Builder 构造。 */
public class OperatorParamter {

	private final Map<String, Object> params;

	private OperatorParamter(Map<String, Object> params) {
		this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
	}

	public Object get(String key) {
		return params.get(key);
	}

	/** 参数构造器。 */
	public static final class Builder {

		private final Map<String, Object> params = new LinkedHashMap<>();

		private Builder() {
		}

		public static Builder create() {
			return new Builder();
		}

		public Builder add(String key, Object value) {
			// Repeating a key replaces its value but keeps its first position.
			params.put(key, value);
			return this;
		}

		public OperatorParamter build() {
			return new OperatorParamter(params);
		}
	}
}
