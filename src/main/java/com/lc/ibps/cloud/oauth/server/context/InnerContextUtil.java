/*
 * Looks up users for the authentication service and builds the user context map. The LoginVo
 * overload first tries the tenant user service when multi-tenancy is on. It then falls back to the
 * account overload, which reads the platform user repository and, if registration is enabled, a
 * registration record by mobile. createContextData resolves the user through that chain and fills
 * an APIResult with either the context or an unknown-account error.
 */
package com.lc.ibps.cloud.oauth.server.context;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.LoginVo;
import com.lc.ibps.cloud.oauth.helper.RegDataToUser;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.org.party.repository.DefaultPartyUserRepository;
import com.lc.ibps.org.spi.SpiUserServiceUtil;
import com.lc.ibps.register.constants.RegDBConstants;
import com.lc.ibps.register.persistence.entity.RegDataPo;
import com.lc.ibps.register.repository.RegDataRepository;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 认证服务内部的用户查找与用户上下文构造
 */
public class InnerContextUtil {

	private InnerContextUtil() {
	}

	/**
	 * 按账号查找用户：平台用户，注册模式下找不到时取该手机号的注册资料
	 *
	 * @param account 账号
	 * @param cache 是否读缓存
	 * @param operatorParamter 操作参数（clientKey、tenantId）
	 * @return 用户，找不到时为null
	 */
	public static PartyUserPo getByAccount(String account, boolean cache, OperatorParamter operatorParamter) {
		// A blank account returns null before any bean is fetched.
		if (StringUtil.isBlank(account)) {
			return null;
		}

		DefaultPartyUserRepository defaultPartyUserRepository = AppUtil.getBean(DefaultPartyUserRepository.class);
		// cache selects either the cached repository read or the direct one.
		PartyUserPo user = cache ? defaultPartyUserRepository.getByAccount4Cache(account) : defaultPartyUserRepository.getByAccount(account);
		// Registration data is checked only when no platform user exists and registration is
		// enabled, so a platform user with the same account always wins.
		if (user == null && RegDBConstants.REGISTER_ENABLED) {
			RegDataPo regDataPo = AppUtil.getBean(RegDataRepository.class).getByMobile(account);
			if (regDataPo != null) {
				user = RegDataToUser.toUser(regDataPo);
			}
		}
		return user;
	}

	/**
	 * 按登录对象查找用户：多租户模式下先找租户用户，找不到（或非多租户模式）时按账号查找
	 *
	 * @param loginVo 登录对象（username、clientKey、tenantId）
	 * @param cache 是否读缓存
	 * @return 用户，找不到时为null
	 */
	public static PartyUserPo getByAccount(LoginVo loginVo, boolean cache) {
		// loginVo itself must not be null; a blank username returns null.
		String account = loginVo.getUsername();
		if (StringUtil.isBlank(account)) {
			return null;
		}

		OperatorParamter operatorParamter = OperatorParamter.Builder.create()
				.add("tenantId", loginVo.getTenantId())
				.add("clientKey", loginVo.getClientKey())
				.build();
		// The SPI lookup runs only in multi-tenant mode, and it ignores the cache flag. A tenant
		// user found there is returned without trying the fallback.
		if (TenantUtil.isTenantEnabled()) {
			PartyUserPo user = SpiUserServiceUtil.load().getByAccount(account, operatorParamter);
			if (user != null) {
				return user;
			}
		}
		return getByAccount(account, cache, operatorParamter);
	}

	/**
	 * 构造用户上下文：user（id、account、fullname、mobile、email、isSuper）、tenantId、systemId
	 *
	 * @param tenantId 租户ID
	 * @param systemId 系统ID
	 * @param username 请求中的用户名
	 * @param result 结果，成功时data为上下文，账号不存在时为错误状态
	 * @param account 账号
	 * @param mobile 手机号（为空时取用户的）
	 * @param email 邮箱（为空时取用户的）
	 */
	public static void createContextData(String tenantId, String systemId, String username, APIResult<Map<String, Object>> result,
			String account, String mobile, String email) {
		// The lookup always goes through the cache and uses only account and tenantId.
		PartyUserPo user = getByAccount(new LoginVo(account, null, null, tenantId), true);
		// On a miss, the result gets the unknown-account state and message and a cause ending in
		// the requested username, and data stays unset.
		if (user == null) {
			result.setState(StateEnum.ILLEGAL_ACCOUNT_UNKOWN.getCode());
			result.setMessage(StateEnum.ILLEGAL_ACCOUNT_UNKOWN.getText());
			result.setCause(StringUtil.build(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.login.ex.unknown"), ": ", username));
			return;
		}

		Map<String, Object> userMap = new LinkedHashMap<>();
		userMap.put("id", user.getId());
		userMap.put("account", user.getAccount());
		userMap.put("fullname", user.getFullname());
		// The passed mobile and email override the stored values only when they are not blank; a
		// blank mobile falls back to the user's own.
		userMap.put("mobile", StringUtil.isNotBlank(mobile) ? mobile : user.getMobile());
		userMap.put("email", StringUtil.isNotBlank(email) ? email : user.getEmail());
		userMap.put("isSuper", user.isSuper());

		// LinkedHashMap keeps insertion order, so the context lists user, tenantId and systemId in
		// that order.
		Map<String, Object> context = new LinkedHashMap<>();
		context.put("user", userMap);
		context.put("tenantId", StringUtil.isNotBlank(tenantId) ? tenantId : user.getTenantId());
		context.put("systemId", systemId);
		result.setData(context);
	}
}
