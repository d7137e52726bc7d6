/*
 * Runs the tenant paths with tenant.enabled=true set through TestPropertySource. Every user is
 * created under tenant "t1". A token verified with the X-Authorization-tenantid header yields a
 * context that carries the tenant and the user. The retry limit, flipped on the shared
 * UserLimitConfig and restored in finally, locks a tenant user after two wrong passwords, and the
 * test polls the database until the lock is written. The tenant SMS routes refuse a reset send for
 * a mobile no user has and a new send for a mobile a user already has. A reset code then changes
 * the password used by the grant.
 */
package com.lc.ibps.cloud.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.oauth.server.config.UserLimitConfig;
import com.lc.ibps.org.spi.SpiUserServiceUtil;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

/** Tenant mode: tenant users log in, verify with the tenant's context, get locked, and reset passwords by SMS. */
@TestPropertySource(properties = "tenant.enabled=true")
class TenantModeTest extends ApiTestBase {

	private static final int OK = StateEnum.SUCCESS.getCode();

	/**
	 * This is the server's own bean, so its changes reach the routes at once and must be restored.
	 */
	@Autowired
	private UserLimitConfig limit;

	@Test
	@SuppressWarnings("unchecked")
	void tenantUserGetsTokenAndTenantContext() {
		createUser("t5-u1", "t5-u1", "pw-1", "13900500001", null, false, "t1");
		// Confirms that the account was stored with tenant t1 before any route is called.
		assertEquals("t1", SpiUserServiceUtil.load().getByAccount("t5-u1", null).getTenantId());
		String token = token("t5-u1", "pw-1");
		Map<String, Object> r = get("/token/verify/context?needContext=true&access_token=" + token, "X-Authorization-tenantid", "t1");
		assertEquals(OK, state(r));
		// The context comes back under variables, not data.
		Map<String, Object> context = (Map<String, Object>) variables(r).get("context");
		assertEquals("t1", context.get("tenantId"));
		assertEquals("t5-u1", ((Map<String, Object>) context.get("user")).get("account"));
	}

	@Test
	void tooManyRetriesLockTenantUser() throws InterruptedException {
		createUser("t5-u2", "t5-u2", "pw-2", "13900500002", null, false, "t1");
		boolean enabled = limit.isEnabled();
		int retry = limit.getRetry();
		limit.setEnabled(true);
		// With retry 2, the first wrong password answers the request-validcode state and the
		// second answers locked.
		limit.setRetry(2);
		try {
			assertEquals(StateEnum.ILLEGAL_ACCOUNT_PASSWORD_REQUEST_VALIDCODE.getCode(), state(passwordGrant("t5-u2", "wrong")));
			assertEquals(StateEnum.ILLEGAL_ACCOUNT_LOCKED.getCode(), state(passwordGrant("t5-u2", "wrong")));
		} finally {
			limit.setEnabled(enabled);
			limit.setRetry(retry);
		}
		// The employee status may not yet be written when the grant answers, so the test polls
		// every 100 ms, up to 50 times (about 5 s), until it reads "locked".
		String status = null;
		for (int i = 0; i < 50 && !"locked".equals(status); i++) {
			Thread.sleep(100);
			status = jdbc.queryForObject("SELECT STATUS_ FROM IBPS_PARTY_EMPLOYEE WHERE ID_ = 't5-u2'", String.class);
		}
		assertEquals("locked", status);
	}

	@Test
	void tenantSmsRefusesWrongMobiles() {
		createUser("t5-u3", "t5-u3", "pw-3", "13900500003", null, false, "t1");
		int failed = StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode();
		// ...097 belongs to no user, so forget=true is refused. ...003 belongs to t5-u3, so
		// forget=false is refused. Neither stores a code, while the unused ...098 with
		// forget=false succeeds.
		assertEquals(failed, state(post("/register/sms/send-tenant?mobile=13900500097&forget=true", null)));
		assertEquals(failed, state(post("/register/sms/send-tenant?mobile=13900500003&forget=false", null)));
		assertNull(code("13900500097"));
		assertNull(code("13900500003"));
		assertEquals(OK, state(post("/register/sms/send-tenant?mobile=13900500098&forget=false", null)));
		assertNotNull(code("13900500098"));
	}

	@Test
	void tenantUserResetsPasswordWithSmsCode() {
		createUser("t5-u4", "t5-u4", "pw-4", "13900500004", null, false, "t1");
		assertEquals(OK, state(post("/register/sms/send-tenant?mobile=13900500004&forget=true", null)));
		String body = "{\"mobile\":\"13900500004\",\"validCode\":\"" + code("13900500004") + "\",\"passWd\":\"pw-4-new\"}";
		assertEquals(OK, state(post("/register/password/reset-tenant", body)));
		assertNotNull(token("t5-u4", "pw-4-new"));
	}

	/**
	 * Tenant sends store their codes under the same register.mobile key as the plain register
	 * sends.
	 */
	private String code(String mobile) {
		return redis.opsForValue().get("ibps:test:register.mobile:" + mobile);
	}
}
