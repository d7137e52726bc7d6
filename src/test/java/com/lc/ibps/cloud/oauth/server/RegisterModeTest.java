/*
 * Runs the registration-mode login paths with REGISTER_ENABLED forced on before each test and off
 * after it. A mobile registered through the SMS code logs in by the password grant, and that login
 * is counted on its IBPS_REG_DATA row. An account that was never registered is told to register
 * first. The SMS login route registers an unknown mobile on its own, and its code then serves as
 * phoneCaptcha on the grant.
 */
package com.lc.ibps.cloud.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.register.constants.RegDBConstants;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Registration mode: registrations log in on the password grant, by password or by SMS code. */
class RegisterModeTest extends ApiTestBase {

	private static final int OK = StateEnum.SUCCESS.getCode();

	@BeforeEach
	void registerOn() {
		RegDBConstants.REGISTER_ENABLED = true;
	}

	@AfterEach
	void registerOff() {
		// Sets false rather than the value found before, so the other test classes see
		// registration off.
		RegDBConstants.REGISTER_ENABLED = false;
	}

	@Test
	void registeredMobileLogsInAndCountsLogin() {
		String mobile = "13900500011";
		assertEquals(OK, state(post("/register/sms/send?mobile=" + mobile + "&forget=false", null)));
		String code = redis.opsForValue().get("ibps:test:register.mobile:" + mobile);
		assertEquals(OK, state(post("/register/save", "{\"mobile\":\"" + mobile + "\",\"validCode\":\"" + code + "\",\"passWd\":\"reg-pw\"}")));
		assertNotNull(token(mobile, "reg-pw"));
		Map<String, Object> row = jdbc.queryForMap("SELECT LOGIN_TIMES_, LAST_LOGIN_TIME_ FROM IBPS_REG_DATA WHERE MOBILE_ = ?", mobile);
		// One login after saving leaves LOGIN_TIMES_ at 1, and LAST_LOGIN_TIME_ is set.
		assertEquals(1L, ((Number) row.get("LOGIN_TIMES_")).longValue());
		assertNotNull(row.get("LAST_LOGIN_TIME_"));
	}

	@Test
	void unknownAccountIsToldToRegister() {
		assertEquals(StateEnum.ILLEGAL_ACCOUNT_UNKOWN_REGISTER_FIRST.getCode(), state(passwordGrant("13900500012", "any")));
	}

	@Test
	void smsLoginRegistersUnknownMobileAndGrantsToken() {
		String mobile = "13900500013";
		assertEquals(OK, state(post("/register/sms/login?mobile=" + mobile, null)));
		// Sending the login code alone creates exactly one IBPS_REG_DATA row for the unknown
		// mobile.
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM IBPS_REG_DATA WHERE MOBILE_ = ?", Integer.class, mobile));
		String code = redis.opsForValue().get("ibps:test:captcha.mobile:" + mobile);
		// the grant checks for a password before it looks at phoneCaptcha, so some password is sent
		Map<String, Object> r = post("/token/access", "{\"grant_type\":\"password_credentials\"," + CLIENT + ",\"username\":\"" + mobile
				+ "\",\"password\":\"-\",\"phoneCaptcha\":\"" + code + "\"}");
		assertEquals(OK, state(r));
		assertNotNull(data(r).get("access_token"));
	}
}
