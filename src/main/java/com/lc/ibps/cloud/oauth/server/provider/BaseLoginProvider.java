/*
 * Authenticates a user by account and password for the token providers built on this class.
 * loginUser first tries a tenant-aware lookup when multi-tenancy is on, then falls back to a
 * normal lookup if no user is found. Both paths end in login, which rejects unknown accounts,
 * checks status, matches the password, runs the security checks and clears the retry counter. With
 * registration enabled, login also updates login statistics for mobile-number accounts.
 * Repositories arrive through Spring setter injection.
 */
package com.lc.ibps.cloud.oauth.server.provider;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringValidator;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.cloud.oauth.entity.LoginVo;
import com.lc.ibps.cloud.oauth.exception.UnknownAccountException;
import com.lc.ibps.cloud.oauth.server.context.InnerContextUtil;
import com.lc.ibps.cloud.oauth.server.util.UserUtil;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.org.party.repository.DefaultPartyUserRepository;
import com.lc.ibps.org.party.repository.PartyEmployeeRepository;
import com.lc.ibps.org.party.repository.PartyUserLimitRepository;
import com.lc.ibps.org.party.repository.PartyUserRepository;
import com.lc.ibps.register.constants.RegDBConstants;
import com.lc.ibps.register.domain.RegData;
import com.lc.ibps.register.persistence.entity.RegDataPo;
import com.lc.ibps.register.repository.RegDataRepository;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 校验用户登录
 *
 */

public class BaseLoginProvider extends BaseTokenProvider {

	protected final static Logger logger = LoggerFactory.getLogger(BaseLoginProvider.class);

	protected DefaultPartyUserRepository defaultPartyUserRepository;
	protected PartyUserLimitRepository partyUserLimitRepository;
	protected RegDataRepository regDataRepository;
	/**
	 * This domain object persists the updated registration records in login.
	 */
	protected RegData regData;
	protected PartyUserRepository partyUserRepository;
	protected PartyEmployeeRepository partyEmployeeRepository;

	@Autowired
	public void setPartyEmployeeRepository(PartyEmployeeRepository partyEmployeeRepository) {
		this.partyEmployeeRepository = partyEmployeeRepository;
	}

	@Autowired
	public void setPartyUserRepository(PartyUserRepository partyUserRepository) {
		this.partyUserRepository = partyUserRepository;
	}

	@Autowired
	public void setDefaultPartyUserRepository(DefaultPartyUserRepository defaultPartyUserRepository) {
		this.defaultPartyUserRepository = defaultPartyUserRepository;
	}

	@Autowired
	public void setPartyUserLimitRepository(PartyUserLimitRepository partyUserLimitRepository) {
		this.partyUserLimitRepository = partyUserLimitRepository;
	}

	@Autowired
	public void setRegDataRepository(RegDataRepository regDataRepository) {
		this.regDataRepository = regDataRepository;
	}

	@Autowired
	public void setRegData(RegData regData) {
		this.regData = regData;
	}

	/**
	 * 普通登录逻辑，多租户模式下未找到用户时也会执行
	 */
	private PartyUserPo loginNormal(LoginVo loginVo) {
		String account = loginVo.getUsername();
		String password = loginVo.getPassword();

		// 跳过缓存查询用户
		defaultPartyUserRepository.setSkipCache();
		PartyUserPo user;
		try {
			// The client key travels as an operator parameter to the account lookup.
			user = InnerContextUtil.getByAccount(account, false, OperatorParamter.Builder.create().add("clientKey", loginVo.getClientKey()).build());
		} finally {
			defaultPartyUserRepository.removeSkipCache();
		}

		return login(password, user);
	}

	/**
	 * 多租户模式的登录逻辑
	 */
	private PartyUserPo loginTenant(LoginVo loginVo) {
		PartyUserPo user = InnerContextUtil.getByAccount(loginVo, false);
		// 未找到用户时返回null，由普通登录逻辑处理
		return BeanUtils.isEmpty(user) ? null : login(loginVo.getPassword(), user);
	}

	protected PartyUserPo loginUser(LoginVo loginVo) {
		PartyUserPo user = null;
		if (TenantUtil.isTenantEnabled()) {
			user = loginTenant(loginVo);
		}

		// This also runs when tenancy is off, so the normal path is the only path in that mode.
		if (BeanUtils.isEmpty(user)) {
			// 兼容普通的登录操作
			user = loginNormal(loginVo);
		}

		return user;
	}

	private PartyUserPo login(String password, PartyUserPo user) {
		// An unknown account is rejected, with a message that asks the user to register first only
		// when registration is enabled.
		if (BeanUtils.isEmpty(user)) {
			if (RegDBConstants.REGISTER_ENABLED) {
				throw new UnknownAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.login.ex.unknown.register.first"));
			}
			throw new UnknownAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.login.ex.unknown"));
		}

		String account = user.getAccount();
		DefaultPartyUserPo defaultPartyUser = new DefaultPartyUserPo();
		// Only non-null properties are copied into the DefaultPartyUserPo, which is then used to
		// read the status.
		BeanUtils.copyNotNullProperties(defaultPartyUser, user);

		String status = defaultPartyUser.getStatus();
		// 非注册插件时，需要判断用户状态
		if (!RegDBConstants.REGISTER_ENABLED && BeanUtils.isNotEmpty(status)) {
			UserUtil.verifyStatus(status);
		}

		// ============== 验证登陆密码 ================
		//验证用户登录密码是否正确
		String originPwd = matchPassword(account, password, user);
		// ============== 安全验证用户密码 ================
		userSecurityVerify(user,originPwd);
		// 清除缓存的登录重试次数
		String key = appConfig.getRedisKey("login.retry", account);
		RedisUtil.redisTemplateString.delete(key);
		// ============== 注册资料登录 ================
		if (RegDBConstants.REGISTER_ENABLED) {
			// 注册工程中的登录处理
			if (StringValidator.isMobile(account)) {
				RegDataPo regDataPo = regDataRepository.getByMobile(account);
				if (regDataPo != null) {
					regDataPo.setLastLoginTime(new Date());
					// A missing login count starts at 1, otherwise it is incremented; for example,
					// 4 becomes 5.
					regDataPo.setLoginTimes(BeanUtils.isEmpty(regDataPo.getLoginTimes()) ? 1L : regDataPo.getLoginTimes() + 1L);
					regData.update(regDataPo);
				}
			}
		}

		return user;
	}
}
