/*
 * Comparison operators for query conditions; equality is the only one defined.
 */
package com.lc.ibps.api.base.query;

/** 查询条件的比较方式。 */
public enum QueryOP {
	EQUAL
}
