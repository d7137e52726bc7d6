package com.lc.ibps.org.spi;

import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;

/**
 * 租户用户服务（ServiceLoader 加载）
 */
public interface SpiUserService {

	/**
	 * 账号对应的租户用户，没有时返回 null
	 */
	DefaultPartyUserPo getByAccount(String account, OperatorParamter p);

	/**
	 * 手机号（或账号）是否属于租户用户
	 */
	boolean isTenantUser(String mobile);

	/**
	 * 修改该手机号租户用户的密码（明文，保存其 SHA-256）
	 */
	void updateTenantPassword(String mobile, String password);
}
