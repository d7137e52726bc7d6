/*
 * Stores a data source alias and a database type in per-thread ThreadLocals. setDataSource writes
 * both together, and they stay on that thread until overwritten.
 */
package com.lc.ibps.base.datasource.dynamic;

/** 当前线程使用的数据源别名与数据库类型。 */
public final class DbContextHolder {

	private static final ThreadLocal<String> ALIAS = new ThreadLocal<>();
	private static final ThreadLocal<String> DB_TYPE = new ThreadLocal<>();

	private DbContextHolder() {
	}

	public static void setDataSource(String alias, String dbType) {
		ALIAS.set(alias);
		DB_TYPE.set(dbType);
	}
}
