/*
 * Changes a user's stored password: the plain text is hashed with SHA-256 and written to
 * IBPS_PARTY_USER, and then the user's Redis entry is deleted through DefaultPartyUserRepository.
 * That entry holds the whole record, password included, so without the delete getByAccount4Cache
 * would keep serving the old digest for up to 30 minutes.
 */
package com.lc.ibps.org.party.domain;

import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.lc.ibps.api.org.exception.OrgException;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.org.party.repository.DefaultPartyUserRepository;

/**
 * 用户领域操作
 */
@Service
public class PartyUser {

	private final JdbcTemplate jdbcTemplate;
	private final DefaultPartyUserRepository defaultPartyUserRepository;

	public PartyUser(JdbcTemplate jdbcTemplate, DefaultPartyUserRepository defaultPartyUserRepository) {
		this.jdbcTemplate = jdbcTemplate;
		this.defaultPartyUserRepository = defaultPartyUserRepository;
	}

	/**
	 * 保存 po 中明文密码的 SHA-256，并清除该用户的缓存
	 */
	public void updatePassword(PartyUserPo po) {
		// po.getPassword() must hold plain text; afterwards po holds the digest and the new update
		// time, so passing the same po in again would hash the digest.
		String password = EncryptUtil.encryptSha256(po.getPassword());
		Date now = new Date();
		int rows = jdbcTemplate.update("UPDATE IBPS_PARTY_USER SET PASSWORD_ = ?, UPDATE_TIME_ = ? WHERE ID_ = ?", password, now, po.getId());
		// Zero updated rows means no user has that ID_; the exception is thrown before po is
		// changed or the cache is touched.
		if (rows == 0) {
			throw new OrgException("用户不存在：" + po.getId());
		}
		po.setPassword(password);
		po.setUpdateTime(now);
		// The account is read back from the database rather than taken from po, so the right cache
		// key is deleted even when po carries no account.
		List<String> accounts = jdbcTemplate.queryForList("SELECT ACCOUNT_ FROM IBPS_PARTY_USER WHERE ID_ = ?", String.class, po.getId());
		accounts.forEach(defaultPartyUserRepository::removeCache);
	}
}
