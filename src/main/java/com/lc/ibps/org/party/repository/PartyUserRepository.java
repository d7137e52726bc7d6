/*
 * Reads users together with the employee that has the same ID_. JOINED_SELECT, first and map are
 * package-private, so DefaultPartyUserRepository builds its cached lookup from the same query and
 * the same mapping.
 */
package com.lc.ibps.org.party.repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * 用户仓库（用户连同其员工的状态、手机、邮箱）
 */
@Repository
public class PartyUserRepository {

	/** 用户与同 ID_ 员工的联合查询 */
	static final String JOINED_SELECT = "SELECT U.ID_, U.ACCOUNT_, U.PASSWORD_, U.FULLNAME_, U.IS_SUPER_, U.TENANT_ID_, U.CREATE_TIME_, U.UPDATE_TIME_,"
			+ " E.STATUS_, E.MOBILE_, E.EMAIL_ FROM IBPS_PARTY_USER U LEFT JOIN IBPS_PARTY_EMPLOYEE E ON E.ID_ = U.ID_";

	private final JdbcTemplate jdbcTemplate;

	public PartyUserRepository(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * Declared as PartyUserPo, but the object is a DefaultPartyUserPo, whose status a caller can
	 * reach by casting.
	 */
	public PartyUserPo get(String id) {
		// LEFT JOIN keeps users that have no employee row; their status, mobile and email come
		// back null.
		return first(jdbcTemplate.query(JOINED_SELECT + " WHERE U.ID_ = ?", PartyUserRepository::map, id));
	}

	public PartyUserPo getByAccount(String account) {
		return first(jdbcTemplate.query(JOINED_SELECT + " WHERE U.ACCOUNT_ = ?", PartyUserRepository::map, account));
	}

	/**
	 * Null for an empty list; otherwise the first row the driver returned.
	 */
	static DefaultPartyUserPo first(List<DefaultPartyUserPo> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	static DefaultPartyUserPo map(ResultSet rs, int rowNum) throws SQLException {
		DefaultPartyUserPo po = new DefaultPartyUserPo();
		po.setId(rs.getString("ID_"));
		po.setAccount(rs.getString("ACCOUNT_"));
		po.setPassword(rs.getString("PASSWORD_"));
		po.setFullname(rs.getString("FULLNAME_"));
		po.setIsSuper(rs.getString("IS_SUPER_"));
		po.setTenantId(rs.getString("TENANT_ID_"));
		// Converts to a plain Date and keeps the milliseconds; a NULL column stays null.
		po.setCreateTime(toDate(rs.getTimestamp("CREATE_TIME_")));
		po.setUpdateTime(toDate(rs.getTimestamp("UPDATE_TIME_")));
		po.setStatus(rs.getString("STATUS_"));
		po.setMobile(rs.getString("MOBILE_"));
		po.setEmail(rs.getString("EMAIL_"));
		return po;
	}

	private static Date toDate(Timestamp timestamp) {
		return timestamp == null ? null : new Date(timestamp.getTime());
	}
}
