/*
 * Reads client grant rows from IBPS_AUTH_CLIENT through Spring's JdbcTemplate and maps each row
 * column by column onto AuthClientPo. The single public lookup filters by CLIENT_ID_ with a bound
 * parameter and returns the first matching row or null.
 */
package com.lc.ibps.auth.repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import com.lc.ibps.auth.persistence.entity.AuthClientPo;

/**
 * 授权客户端仓库
 */
@Repository
public class AuthClientRepository {

	/**
	 * Shared column list: the lookup appends its WHERE clause, and map reads exactly these column
	 * labels.
	 */
	private static final String SELECT = "SELECT ID_, CLIENT_ID_, CLIENT_SECRET_, CLIENT_URI_, SCOPE_, GRANT_TYPES_, STATUS_, EXPIRE_TIME_ FROM IBPS_AUTH_CLIENT";

	private final JdbcTemplate jdbcTemplate;

	public AuthClientRepository(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * 按 clientId 读取客户端，不存在时返回 null
	 */
	public AuthClientPo getByClientId4Cache(String clientId) {
		List<AuthClientPo> list = jdbcTemplate.query(SELECT + " WHERE CLIENT_ID_ = ?", AuthClientRepository::map, clientId);
		// If several rows share a clientId, the first row the database returns wins, because no
		// ORDER BY is applied.
		return list.isEmpty() ? null : list.get(0);
	}

	private static AuthClientPo map(ResultSet rs, int rowNum) throws SQLException {
		AuthClientPo po = new AuthClientPo();
		po.setId(rs.getString("ID_"));
		po.setClientId(rs.getString("CLIENT_ID_"));
		po.setClientSecret(rs.getString("CLIENT_SECRET_"));
		po.setClientUri(rs.getString("CLIENT_URI_"));
		po.setScope(rs.getString("SCOPE_"));
		po.setGrantTypes(rs.getString("GRANT_TYPES_"));
		po.setStatus(rs.getString("STATUS_"));
		Timestamp expireTime = rs.getTimestamp("EXPIRE_TIME_");
		// Converts the SQL Timestamp to a plain java.util.Date. A null column stays null instead
		// of failing on getTime.
		po.setExpireTime(expireTime == null ? null : new Date(expireTime.getTime()));
		return po;
	}
}
