/*
 * SpiUserService implementation that has no Spring annotation and no injected fields, so it
 * fetches its beans through AppUtil on each call. Tenant users are those whose TENANT_ID_ is
 * neither null nor empty. Lookups by mobile match either the employee's MOBILE_ or the user's
 * ACCOUNT_.
 */
package com.lc.ibps.org.spi;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.api.org.exception.OrgException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.org.party.domain.PartyUser;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.org.party.repository.DefaultPartyUserRepository;

/**
 * 租户用户服务：TENANT_ID_ 不为空的用户即租户用户
 */
public class DefaultSpiUserService implements SpiUserService {

	/**
	 * Both placeholders get the same mobile, so a user whose account equals the number also
	 * matches; ORDER BY U.ID_ makes the updates run in a fixed order.
	 */
	private static final String TENANT_USERS_BY_MOBILE = "SELECT U.ID_, U.ACCOUNT_ FROM IBPS_PARTY_USER U LEFT JOIN IBPS_PARTY_EMPLOYEE E ON E.ID_ = U.ID_"
			+ " WHERE U.TENANT_ID_ IS NOT NULL AND U.TENANT_ID_ <> '' AND (E.MOBILE_ = ? OR U.ACCOUNT_ = ?) ORDER BY U.ID_";

	@Override
	public DefaultPartyUserPo getByAccount(String account, OperatorParamter p) {
		// Uses the uncached getByAccount, so the record is read from the database; a user without
		// a tenant is treated like a missing one and gives null.
		DefaultPartyUserPo user = AppUtil.getBean(DefaultPartyUserRepository.class).getByAccount(account);
		return user == null || StringUtil.isBlank(user.getTenantId()) ? null : user;
	}

	@Override
	public boolean isTenantUser(String mobile) {
		return !findByMobile(mobile).isEmpty();
	}

	@Override
	public void updateTenantPassword(String mobile, String password) {
		List<Map<String, Object>> users = findByMobile(mobile);
		if (users.isEmpty()) {
			// An unknown mobile throws before any row is changed.
			throw new OrgException("租户用户不存在：" + mobile);
		}
		PartyUser partyUser = AppUtil.getBean(PartyUser.class);
		for (Map<String, Object> row : users) {
			PartyUserPo po = new PartyUserPo();
			po.setId((String) row.get("ID_"));
			po.setAccount((String) row.get("ACCOUNT_"));
			po.setPassword(password);
			// Each matched user gets the same plain password; PartyUser.updatePassword hashes it,
			// fails if the ID_ has since vanished, and deletes that user's cache entry.
			partyUser.updatePassword(po);
		}
	}

	private List<Map<String, Object>> findByMobile(String mobile) {
		return AppUtil.getBean(JdbcTemplate.class).queryForList(TENANT_USERS_BY_MOBILE, mobile, mobile);
	}
}
