/*
 * Reads IBPS_REG_DATA through JdbcTemplate by id or by mobile and counts rows per mobile; map
 * turns each row into a RegDataPo whose times and login count may be null.
 */
package com.lc.ibps.register.repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import com.lc.ibps.register.persistence.entity.RegDataPo;

/**
 * 注册资料仓库
 */
@Repository
public class RegDataRepository {

	private static final String SELECT = "SELECT ID_, MOBILE_, PASS_WD_, SOURCE_, NAME_, EMAIL_, LAST_LOGIN_TIME_, LOGIN_TIMES_, CREATE_TIME_ FROM IBPS_REG_DATA";

	private final JdbcTemplate jdbcTemplate;

	public RegDataRepository(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public RegDataPo get(String id) {
		return first(jdbcTemplate.query(SELECT + " WHERE ID_ = ?", RegDataRepository::map, id));
	}

	public RegDataPo getByMobile(String mobile) {
		// When one mobile has several rows, ascending CREATE_TIME_ returns the earliest
		// registration.
		return first(jdbcTemplate.query(SELECT + " WHERE MOBILE_ = ? ORDER BY CREATE_TIME_", RegDataRepository::map, mobile));
	}

	/**
	 * 该手机号尚无注册资料时为 true（调用方据此新增）
	 */
	public boolean isExist(RegDataPo po) {
		// Counts by mobile only. Example: 0 rows gives true and 2 rows gives false.
		Integer count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM IBPS_REG_DATA WHERE MOBILE_ = ?", Integer.class, po.getMobile());
		return count == null || count == 0;
	}

	private static RegDataPo first(List<RegDataPo> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	private static RegDataPo map(ResultSet rs, int rowNum) throws SQLException {
		RegDataPo po = new RegDataPo();
		po.setId(rs.getString("ID_"));
		po.setMobile(rs.getString("MOBILE_"));
		po.setPassWd(rs.getString("PASS_WD_"));
		po.setSource(rs.getString("SOURCE_"));
		po.setName(rs.getString("NAME_"));
		po.setEmail(rs.getString("EMAIL_"));
		po.setLastLoginTime(toDate(rs.getTimestamp("LAST_LOGIN_TIME_")));
		// getObject with Long.class keeps an SQL NULL as null, where getLong would give 0.
		po.setLoginTimes(rs.getObject("LOGIN_TIMES_", Long.class));
		po.setCreateTime(toDate(rs.getTimestamp("CREATE_TIME_")));
		return po;
	}

	private static Date toDate(Timestamp timestamp) {
		// Converts to a plain Date and keeps the milliseconds; NULL stays null.
		return timestamp == null ? null : new Date(timestamp.getTime());
	}
}
