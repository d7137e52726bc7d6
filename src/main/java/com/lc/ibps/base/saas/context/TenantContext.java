/*
 * Per-thread tenant state in two independent ThreadLocals: a tenant id that drives the data source
 * alias lookup, and a forced tenant object that this class only stores and removes. clear removes
 * only the tenant id; the forced object needs clearForceTenantObject.
 */
package com.lc.ibps.base.saas.context;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;

/** 当前线程的租户，以及临时强制使用的租户对象。 */
public final class TenantContext {

	private static final ThreadLocal<String> TENANT_ID = new ThreadLocal<>();
	private static final ThreadLocal<Object> FORCE_TENANT = new ThreadLocal<>();

	private TenantContext() {
	}

	public static void setTenantId(String tenantId) {
		TENANT_ID.set(tenantId);
	}

	public static void clear() {
		TENANT_ID.remove();
	}

	public static void forceTenantObject(Object tenant) {
		FORCE_TENANT.set(tenant);
	}

	public static void clearForceTenantObject() {
		FORCE_TENANT.remove();
	}

	/** 当前线程租户（setTenantId）的数据源别名，没有租户或共享库时为空串。 */
	public static String getTenantDsAlias() {
		String tenantId = TENANT_ID.get();
		if (StringUtil.isBlank(tenantId)) {
			return "";
		}
		// Queries IBPS_TENANT on every call, since nothing is cached here.
		return TenantUtil.TenantSchemaUtil.getRealDsAlias(tenantId, TenantUtil.getProviderId());
	}
}
