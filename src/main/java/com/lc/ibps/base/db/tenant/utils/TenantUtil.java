/*
 * Reads the multi-tenancy switches from configuration: tenancy is disabled and the provider is
 * "default" when they are unset. The nested class resolves a tenant's data source alias from its
 * IBPS_TENANT row.
 */
package com.lc.ibps.base.db.tenant.utils;

import com.lc.ibps.base.core.util.AppUtil;

import java.util.Map;

/** 多租户配置（tenant.enabled、tenant.provider-id）。 */
public final class TenantUtil {

	private TenantUtil() {
	}

	public static boolean isTenantEnabled() {
		// Only a case-insensitive "true" enables tenancy.
		return Boolean.parseBoolean(AppUtil.getProperty("tenant.enabled", "false"));
	}

	public static String getProviderId() {
		return AppUtil.getProperty("tenant.provider-id", "default");
	}

	/** 租户的数据源。 */
	public static final class TenantSchemaUtil {

		private TenantSchemaUtil() {
		}

		/** 租户的数据源别名；租户不存在或使用共享库时为空串。providerId 只有一个提供者，不参与查询。 */
		public static String getRealDsAlias(String tenantId, String providerId) {
			Map<String, Object> tenant = TenantQueryUtil.get(tenantId);
			if (tenant == null || tenant.get("DS_ALIAS_") == null) {
				return "";
			}
			// Trims the alias, so a column of spaces gives "", the same as a missing alias.
			return tenant.get("DS_ALIAS_").toString().trim();
		}
	}
}
