/*
 * Reads translated texts from IBPS_I18N_CONTENT by message key, either for every locale or for one
 * locale. Each row becomes a LocaleMessage carrying key, locale and content, through one shared
 * row mapper.
 */
package com.lc.ibps.common.international.repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.validation.LocaleMessage;

/**
 * 国际化资源仓库（IBPS_I18N_CONTENT）
 */
@Repository
public class InternationalContentRepository {

	private static final String SELECT = "SELECT KEY_, LOCALE_, CONTENT_ FROM IBPS_I18N_CONTENT WHERE KEY_ = ?";

	private final JdbcTemplate jdbcTemplate;

	public InternationalContentRepository(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * 该 key 所有语言的资源
	 */
	public List<LocaleMessage> getMessages(String code) {
		// Returns every locale for the key, sorted by locale code, or an empty list when the key
		// has none.
		return jdbcTemplate.query(SELECT + " ORDER BY LOCALE_", InternationalContentRepository::map, code);
	}

	/**
	 * 该 key 指定语言的资源，没有时返回 null
	 */
	public LocaleMessage getMessages(String locale, String code) {
		// The arguments go in the order code, then locale, to match the KEY_ and LOCALE_
		// placeholders.
		List<LocaleMessage> list = jdbcTemplate.query(SELECT + " AND LOCALE_ = ?", InternationalContentRepository::map, code, locale);
		// If the same key and locale appear more than once, the first row returned wins.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Maps the KEY_, LOCALE_ and CONTENT_ columns onto code, locale and message.
	 */
	private static LocaleMessage map(ResultSet rs, int rowNum) throws SQLException {
		LocaleMessage message = new LocaleMessage();
		message.setCode(rs.getString("KEY_"));
		message.setLocale(rs.getString("LOCALE_"));
		message.setMessage(rs.getString("CONTENT_"));
		return message;
	}
}
