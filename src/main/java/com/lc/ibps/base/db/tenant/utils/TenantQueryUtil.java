/*
 * Looks up one tenant row in IBPS_TENANT by id, using the JdbcTemplate bean fetched from AppUtil,
 * and returns its columns as a map.
 */
package com.lc.ibps.base.db.tenant.utils;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/** 租户查询。 */
public final class TenantQueryUtil {

	private TenantQueryUtil() {
	}

	/** IBPS_TENANT 中该租户的行（ID_、NAME_、DS_ALIAS_），没有时为 null。 */
	public static Map<String, Object> get(String tenantId) {
		// A blank id returns before any bean lookup or query.
		if (StringUtil.isBlank(tenantId)) {
			return null;
		}
		JdbcTemplate jdbcTemplate = AppUtil.getBean(JdbcTemplate.class);
		List<Map<String, Object>> rows = jdbcTemplate.queryForList("SELECT ID_, NAME_, DS_ALIAS_ FROM IBPS_TENANT WHERE ID_ = ?", tenantId);
		// Spring returns each row as a case-insensitive map, so "DS_ALIAS_" finds the column
		// whatever case the database reports.
		return rows.isEmpty() ? null : rows.get(0);
	}
}
