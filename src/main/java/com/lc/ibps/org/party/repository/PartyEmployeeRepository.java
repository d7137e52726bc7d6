/*
 * Reads employees from IBPS_PARTY_EMPLOYEE by id or by a QueryFilter. query splices only
 * whitelisted column names into the SQL and binds every value as a parameter; map turns each row
 * into a PartyEmployeePo.
 */
package com.lc.ibps.org.party.repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;

/**
 * 员工仓库
 */
@Repository
public class PartyEmployeeRepository {

	private static final String SELECT = "SELECT ID_, NAME_, STATUS_, MOBILE_, EMAIL_ FROM IBPS_PARTY_EMPLOYEE";

	/** 可用作查询条件的列 */
	private static final Set<String> COLUMNS = Set.of("ID_", "NAME_", "STATUS_", "MOBILE_", "EMAIL_");

	private final JdbcTemplate jdbcTemplate;

	public PartyEmployeeRepository(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public PartyEmployeePo get(String id) {
		List<PartyEmployeePo> list = jdbcTemplate.query(SELECT + " WHERE ID_ = ?", PartyEmployeeRepository::map, id);
		// Null when no row matches the id.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 按过滤器的相等条件与分页查询
	 */
	public List<PartyEmployeePo> query(QueryFilter filter) {
		StringBuilder sql = new StringBuilder(SELECT);
		List<Object> args = new ArrayList<>();
		String joiner = " WHERE ";
		for (Map.Entry<String, Object> entry : filter.getFilters().entrySet()) {
			// Locale.ROOT keeps the upper-casing independent of the default locale (under a
			// Turkish locale "id_" would otherwise become "İD_" and miss the set); a null key
			// becomes "" and is rejected.
			String column = entry.getKey() == null ? "" : entry.getKey().toUpperCase(Locale.ROOT);
			if (!COLUMNS.contains(column)) {
				throw new IllegalArgumentException("Unknown column of IBPS_PARTY_EMPLOYEE: " + entry.getKey());
			}
			// Example: filters {name: "Li", status: "A"} give " WHERE NAME_ = ? AND STATUS_ = ?"
			// with args [Li, A], following the map's iteration order. A null value binds as "=
			// NULL", which under SQL rules matches no row. An empty map adds no WHERE.
			sql.append(joiner).append(column).append(" = ?");
			args.add(entry.getValue());
			joiner = " AND ";
		}
		sql.append(" ORDER BY ID_");
		Page page = filter.getPage();
		if (page != null) {
			// Size and offset are appended after the filter values, which matches the order of the
			// placeholders; pageSize 20 with startIndex 40 returns rows 41–60 in ID_ order, and
			// ORDER BY ID_ keeps the pages the same between calls.
			sql.append(" LIMIT ? OFFSET ?");
			args.add(page.getPageSize());
			args.add(page.getStartIndex());
		}
		return jdbcTemplate.query(sql.toString(), PartyEmployeeRepository::map, args.toArray());
	}

	private static PartyEmployeePo map(ResultSet rs, int rowNum) throws SQLException {
		PartyEmployeePo po = new PartyEmployeePo();
		po.setId(rs.getString("ID_"));
		po.setName(rs.getString("NAME_"));
		po.setStatus(rs.getString("STATUS_"));
		po.setMobile(rs.getString("MOBILE_"));
		po.setEmail(rs.getString("EMAIL_"));
		return po;
	}
}
