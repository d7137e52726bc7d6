/*
 * Reads password policies from IBPS_USER_SECURITY with JdbcTemplate, trying the tenant's own
 * policy first and the shared default (TENANT_ID_ IS NULL) second; map turns each row into a
 * UserSecurityPo.
 */
package com.lc.ibps.org.auth.repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.org.auth.persistence.entity.UserSecurityPo;

/**
 * 密码安全策略仓库
 */
@Repository
public class UserSecurityRepository {

	private static final String SELECT = "SELECT ID_, TENANT_ID_, MIN_LENGTH_, MAX_LENGTH_, TIME_LIMIT_ FROM IBPS_USER_SECURITY";

	private final JdbcTemplate jdbcTemplate;

	public UserSecurityRepository(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * 租户的策略，没有时取默认策略（TENANT_ID_ 为空），都没有时返回 null
	 */
	public UserSecurityPo getDefaultUserSecurity(String tenantId) {
		// A blank or null tenantId skips the tenant query. Example: tenant "t1" with no rows falls
		// through to the default query, and if that also finds none the result is null.
		if (StringUtil.isNotBlank(tenantId)) {
			// ORDER BY ID_ followed by get(0) picks the lowest ID_ when a tenant has several rows,
			// so the same row wins on every call.
			List<UserSecurityPo> list = jdbcTemplate.query(SELECT + " WHERE TENANT_ID_ = ? ORDER BY ID_", UserSecurityRepository::map, tenantId);
			if (!list.isEmpty()) {
				return list.get(0);
			}
		}
		List<UserSecurityPo> list = jdbcTemplate.query(SELECT + " WHERE TENANT_ID_ IS NULL ORDER BY ID_", UserSecurityRepository::map);
		return list.isEmpty() ? null : list.get(0);
	}

	private static UserSecurityPo map(ResultSet rs, int rowNum) throws SQLException {
		UserSecurityPo po = new UserSecurityPo();
		po.setId(rs.getString("ID_"));
		po.setTenantId(rs.getString("TENANT_ID_"));
		po.setMinLength(rs.getInt("MIN_LENGTH_"));
		po.setMaxLength(rs.getInt("MAX_LENGTH_"));
		po.setTimeLimit(rs.getInt("TIME_LIMIT_"));
		return po;
	}
}
