/*
 * Writes IBPS_REG_DATA rows through JdbcTemplate: insert, full update, password change and a
 * source switch by mobile, while RegDataRepository does the reads. Passwords are hashed here, so
 * callers pass plain text, except to update, which stores PASS_WD_ exactly as given.
 */
package com.lc.ibps.register.domain;

import java.util.Date;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.register.persistence.entity.RegDataPo;

/**
 * 注册资料领域操作（密码保存为 SHA-256）
 */
@Service
public class RegData {

	private final JdbcTemplate jdbcTemplate;

	public RegData(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * 新增注册资料，回填 id、密码摘要与创建时间
	 */
	public void create(RegDataPo po) {
		// A caller-supplied id is kept; only a blank one is replaced by a generated id.
		if (StringUtil.isBlank(po.getId())) {
			po.setId(UniqueIdUtil.getId());
		}
		// A blank or null password is stored as given, not as a digest of the empty string.
		if (StringUtil.isNotBlank(po.getPassWd())) {
			po.setPassWd(EncryptUtil.encryptSha256(po.getPassWd()));
		}
		// createTime is always replaced with the current time; po is changed in place, so
		// afterwards the caller sees the id, digest and time that were stored.
		po.setCreateTime(new Date());
		jdbcTemplate.update("INSERT INTO IBPS_REG_DATA (ID_, MOBILE_, PASS_WD_, SOURCE_, NAME_, EMAIL_, LAST_LOGIN_TIME_, LOGIN_TIMES_, CREATE_TIME_)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", po.getId(), po.getMobile(), po.getPassWd(), po.getSource(), po.getName(), po.getEmail(),
				po.getLastLoginTime(), po.getLoginTimes(), po.getCreateTime());
	}

	/**
	 * 按 id 更新全部列
	 */
	public void update(RegDataPo po) {
		// Every column, PASS_WD_ and CREATE_TIME_ included, takes po's value, null too; a po
		// loaded through RegDataRepository keeps the stored digest, while plain text put into
		// passWd would be stored unhashed.
		jdbcTemplate.update("UPDATE IBPS_REG_DATA SET MOBILE_ = ?, PASS_WD_ = ?, SOURCE_ = ?, NAME_ = ?, EMAIL_ = ?, LAST_LOGIN_TIME_ = ?, LOGIN_TIMES_ = ?,"
				+ " CREATE_TIME_ = ? WHERE ID_ = ?", po.getMobile(), po.getPassWd(), po.getSource(), po.getName(), po.getEmail(),
				po.getLastLoginTime(), po.getLoginTimes(), po.getCreateTime(), po.getId());
	}

	/**
	 * 保存 po 中明文密码的 SHA-256
	 */
	public void updatePasswd(RegDataPo po) {
		// Expects plain text and leaves the digest in po, so calling this twice with the same po
		// would hash the digest.
		po.setPassWd(EncryptUtil.encryptSha256(po.getPassWd()));
		jdbcTemplate.update("UPDATE IBPS_REG_DATA SET PASS_WD_ = ? WHERE ID_ = ?", po.getPassWd(), po.getId());
	}

	/**
	 * Both channels run the same update; which channel ends up recorded depends only on po.source.
	 */
	public void updateDingtalk(RegDataPo po) {
		updateSource(po);
	}

	public void updateWechat(RegDataPo po) {
		updateSource(po);
	}

	/**
	 * 该手机号已有的注册资料改用新的来源与密码（未给密码时保留原密码）
	 */
	private void updateSource(RegDataPo po) {
		// Blank input becomes null, and COALESCE then keeps the stored PASS_WD_; po itself is not
		// changed. Example: passWd "" keeps the old digest, while "abc" stores its SHA-256.
		String passWd = StringUtil.isNotBlank(po.getPassWd()) ? EncryptUtil.encryptSha256(po.getPassWd()) : null;
		// Matches on MOBILE_, so every row with that number is updated; when nothing matches,
		// nothing changes and no error is raised.
		jdbcTemplate.update("UPDATE IBPS_REG_DATA SET SOURCE_ = ?, PASS_WD_ = COALESCE(?, PASS_WD_) WHERE MOBILE_ = ?", po.getSource(), passWd, po.getMobile());
	}
}
