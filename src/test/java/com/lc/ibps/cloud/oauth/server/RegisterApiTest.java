/*
 * Exercises the registration routes over HTTP against a test server, reading the codes they store
 * from Redis under "ibps:test:" keys and checking rows in IBPS_REG_DATA and IBPS_PARTY_USER
 * through JDBC. Most tests chain calls: a send route stores a six-digit code, the test reads it
 * back, and then passes it to save, reset or forget, so each send step must succeed first. Mail
 * sent by the forget route is caught by an in-process GreenMail SMTP server and checked for the
 * same code. Shared static switches, the vendors' register templates and
 * RegDBConstants.REGISTER_ENABLED, are saved before a test changes them and put back in finally
 * blocks. Each test uses its own mobile numbers, so stored codes and rows from one test never
 * satisfy another.
 */
package com.lc.ibps.cloud.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.components.sms.SmsConfig;
import com.lc.ibps.components.sms.SmsConfigUtil;
import com.lc.ibps.register.constants.RegDBConstants;

import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The registration routes (/register/*): SMS and mail codes, registration, password reset, change and forget,
 * the SMS login code with the phoneCaptcha grant, and the settings answers.
 */
class RegisterApiTest extends ApiTestBase {

	/**
	 * Mail sent by /register/captcha/send arrives at this SMTP server, where
	 * forgetPasswordWithMailAndSmsCodes waits for it and reads its recipient and body.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

	/**
	 * String.matches tests the whole string, so a stored code must be exactly six digits: "042917"
	 * passes, while "42917" and "0429170" fail.
	 */
	private static final String CODE = "\\d{6}";

	/**
	 * Answers null when no code is stored for the mobile, which the tests use to prove that a
	 * refused send left nothing behind.
	 */
	private String regCode(String mobile) {
		return redis.opsForValue().get("ibps:test:register.mobile:" + mobile);
	}

	/**
	 * Prefixes the RegisterProvider message key. For example, "sendSms.ex.registered" becomes the
	 * full i18n key, and its localized text is what the server puts in "cause".
	 */
	private static String msg(String key) {
		return I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider." + key);
	}

	/**
	 * Casts without a check, so "cause" must hold a String or be absent.
	 */
	private static String cause(Map<String, Object> result) {
		return (String) result.get("cause");
	}

	/**
	 * Sends no body, only query parameters. forget=false is the new-registration send, which
	 * refuses a mobile already in IBPS_REG_DATA. forget=true is the reset send, which refuses a
	 * mobile that has no registration.
	 */
	private Map<String, Object> sendSms(String mobile, boolean forget) {
		return post("/register/sms/send?mobile=" + mobile + "&forget=" + forget, null);
	}

	/** Enables the register template of exactly the vendors given true. */
	private static void registerVendors(boolean aliyun, boolean huawei, boolean tencent) {
		// These templates are shared static config that stays changed after the call, so a caller
		// must restore the earlier flags.
		SmsConfigUtil.getAliyunSmsConfig().getRegister().setEnabled(aliyun);
		SmsConfigUtil.getHuaweiSmsConfig().getRegister().setEnabled(huawei);
		SmsConfigUtil.getTencentSmsConfig().getRegister().setEnabled(tencent);
	}

	/**
	 * Joins values into JSON with no escaping, so arguments must not contain quotes or
	 * backslashes. The name is always "reg " plus the mobile, which registerWithTheSmsCode reads
	 * back.
	 */
	private static String regDataBody(String mobile, String validCode, String passWd) {
		return "{\"mobile\":\"" + mobile + "\",\"validCode\":\"" + validCode + "\",\"passWd\":\"" + passWd + "\",\"name\":\"reg " + mobile + "\"}";
	}

	@Test
	void sendSmsThroughTheEnabledVendor() {
		// Only the enabled flags change below, so saving them next lets finally return all three
		// templates to the state the other tests expect.
		SmsConfig.Template[] saved = {SmsConfigUtil.getAliyunSmsConfig().getRegister(), SmsConfigUtil.getHuaweiSmsConfig().getRegister(),
				SmsConfigUtil.getTencentSmsConfig().getRegister()};
		boolean[] was = {saved[0].isEnabled(), saved[1].isEnabled(), saved[2].isEnabled()};
		try {
			String[] mobiles = {"13900400011", "13900400012", "13900400013"};
			// Enables one vendor at a time. Vendor 0 enables only Aliyun with ...011, vendor 1
			// only Huawei with ...012, and vendor 2 only Tencent with ...013. Each send must
			// succeed and store a six-digit code.
			for (int vendor = 0; vendor < 3; vendor++) {
				registerVendors(vendor == 0, vendor == 1, vendor == 2);
				Map<String, Object> result = sendSms(mobiles[vendor], false);
				assertEquals(StateEnum.SUCCESS.getCode(), state(result), String.valueOf(result));
				assertTrue(regCode(mobiles[vendor]).matches(CODE), mobiles[vendor]);
			}

			// With no vendor enabled, the send fails, its cause holds the unsupported-SMS text
			// formatted with "none", and no code is stored.
			registerVendors(false, false, false);
			Map<String, Object> none = sendSms("13900400014", false);
			assertEquals(StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode(), state(none));
			assertTrue(cause(none).contains(String.format(StateEnum.ILLEGAL_UNSUPPORTED_SMS.getText(), "none")), cause(none));
			assertNull(regCode("13900400014"));
		} finally {
			registerVendors(was[0], was[1], was[2]);
		}

		// This row marks ...015 as registered, so a registration send for it is refused with the
		// registered message rather than being sent.
		jdbc.update("INSERT INTO IBPS_REG_DATA (ID_, MOBILE_, CREATE_TIME_) VALUES ('t1-reg', '13900400015', CURRENT_TIMESTAMP)");
		Map<String, Object> registered = sendSms("13900400015", false);
		assertEquals(StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode(), state(registered));
		assertEquals(msg("sendSms.ex.registered"), cause(registered));

		// A reset send for a mobile with no registration is refused with notExist. The two nulls
		// that follow confirm that neither refused send stored a code.
		Map<String, Object> unknown = sendSms("13900400016", true);
		assertEquals(StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode(), state(unknown));
		assertEquals(msg("sendSms.ex.notExist"), cause(unknown));
		assertNull(regCode("13900400015"));
		assertNull(regCode("13900400016"));
	}

	@Test
	void registerWithTheSmsCode() {
		String mobile = "13900400021";
		assertEquals(StateEnum.SUCCESS.getCode(), state(sendSms(mobile, false)));
		String code = regCode(mobile);

		// Builds a wrong code that surely differs from the real one: "000000", or "111111" when
		// the real code happens to be "000000".
		Map<String, Object> wrong = post("/register/save", regDataBody(mobile, code.equals("000000") ? "111111" : "000000", "pw-21"));
		assertEquals(StateEnum.ILLEGAL_VALID_CODE.getCode(), state(wrong));

		// A correct save consumes the stored code and stores the password as its SHA-256 digest
		// from EncryptUtil.
		assertEquals(StateEnum.SUCCESS.getCode(), state(post("/register/save", regDataBody(mobile, code, "pw-21"))));
		assertNull(regCode(mobile));
		assertEquals(EncryptUtil.encryptSha256("pw-21"), jdbc.queryForObject("SELECT PASS_WD_ FROM IBPS_REG_DATA WHERE MOBILE_ = ?", String.class, mobile));

		// The same code, once consumed, answers the expired-or-mismatch state rather than the
		// ILLEGAL_VALID_CODE a wrong code gets.
		Map<String, Object> expired = post("/register/save", regDataBody(mobile, code, "pw-21"));
		assertEquals(StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getCode(), state(expired));

		// /register/get answers the row only while REGISTER_ENABLED is true; with the flag false,
		// data is null. The flag is static and shared, so it is restored in finally.
		boolean was = RegDBConstants.REGISTER_ENABLED;
		try {
			RegDBConstants.REGISTER_ENABLED = true;
			Map<String, Object> reg = data(get("/register/get?mobile=" + mobile));
			assertEquals(mobile, reg.get("mobile"));
			assertEquals("reg " + mobile, reg.get("name"));
			RegDBConstants.REGISTER_ENABLED = false;
			assertNull(get("/register/get?mobile=" + mobile).get("data"));
		} finally {
			RegDBConstants.REGISTER_ENABLED = was;
		}
	}

	@Test
	void resetAndChangeTheRegistrationPassword() {
		String mobile = "13900400031";
		// Seeds registration t3-reg with the digest of "old-31". changeBody always names t3-reg,
		// so every change request below acts on this row.
		jdbc.update("INSERT INTO IBPS_REG_DATA (ID_, MOBILE_, PASS_WD_, CREATE_TIME_) VALUES ('t3-reg', ?, ?, CURRENT_TIMESTAMP)",
				mobile, EncryptUtil.encryptSha256("old-31"));
		// forget=true because this mobile is already registered; a forget=false send would be
		// refused.
		assertEquals(StateEnum.SUCCESS.getCode(), state(sendSms(mobile, true)));

		Map<String, Object> reset = post("/register/password/reset", regDataBody(mobile, regCode(mobile), "new-31"));
		assertEquals(StateEnum.SUCCESS.getCode(), state(reset), String.valueOf(reset));
		assertEquals(EncryptUtil.encryptSha256("new-31"), passWd("t3-reg"));

		// Each row is {old, new, repeat, message key}. "old-31" is incorrect because the reset
		// above replaced it with "new-31". Differing new and repeat values give notEqual, and a
		// new password equal to the current one gives equal. All three answer
		// ILLEGAL_USER_MODIFY_PASSWORD.
		String[][] refused = {{"old-31", "a-31", "a-31", "changePassword.ex.incorrect"}, {"new-31", "a-31", "b-31", "changePassword.ex.notEqual"},
				{"new-31", "new-31", "new-31", "changePassword.ex.equal"}};
		for (String[] c : refused) {
			Map<String, Object> result = post("/register/password/change", changeBody(c[0], c[1], c[2]));
			assertEquals(StateEnum.ILLEGAL_USER_MODIFY_PASSWORD.getCode(), state(result));
			assertEquals(msg(c[3]), cause(result));
		}
		assertEquals(StateEnum.SUCCESS.getCode(), state(post("/register/password/change", changeBody("new-31", "newer-31", "newer-31"))));
		assertEquals(EncryptUtil.encryptSha256("newer-31"), passWd("t3-reg"));
	}

	/**
	 * queryForObject throws if no row has this id, so callers must pass a seeded id.
	 */
	private String passWd(String regId) {
		return jdbc.queryForObject("SELECT PASS_WD_ FROM IBPS_REG_DATA WHERE ID_ = ?", String.class, regId);
	}

	private static String changeBody(String primitive, String newPassword, String repeat) {
		return "{\"userIds\":[\"t3-reg\"],\"primitivePassword\":\"" + primitive + "\",\"newPassword\":\"" + newPassword
				+ "\",\"repeatPassword\":\"" + repeat + "\"}";
	}

	@Test
	void forgetPasswordWithMailAndSmsCodes() throws Exception {
		String mobile = "13900400041", email = "t4-user@example.com";
		createUser("t4-user", "t4-user", "old-41", mobile, email, false, null);

		// The mail send stores its code under register_email, apart from the SMS key. The mail
		// must reach this address and contain that code; the test waits at most 5000 ms for one
		// message.
		Map<String, Object> mailed = post("/register/captcha/send?email=" + email + "&forget=true", null);
		assertEquals(StateEnum.SUCCESS.getCode(), state(mailed), String.valueOf(mailed));
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		MimeMessage message = greenMail.getReceivedMessages()[0];
		String mailCode = redis.opsForValue().get("ibps:test:register_email:" + email);
		assertTrue(mailCode.matches(CODE));
		assertEquals(email, message.getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(message).contains(mailCode));

		// A send with neither a mobile nor an email is refused with missingMobileOrEmail.
		Map<String, Object> neither = post("/register/captcha/send?forget=true", null);
		assertEquals(StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode(), state(neither));
		assertEquals(msg("resetPasswd.ex.missingMobileOrEmail"), cause(neither));

		// The forget by email writes the new password's digest into IBPS_PARTY_USER.PASSWORD_ for
		// the user that has this address.
		Map<String, Object> byMail = post("/register/password/forget", "{\"email\":\"" + email + "\",\"validCode\":\"" + mailCode + "\",\"passWd\":\"mail-41\"}");
		assertEquals(StateEnum.SUCCESS.getCode(), state(byMail), String.valueOf(byMail));
		assertEquals(EncryptUtil.encryptSha256("mail-41"), jdbc.queryForObject("SELECT PASSWORD_ FROM IBPS_PARTY_USER WHERE ID_ = 't4-user'", String.class));

		// Given a mobile, the same captcha route stores its code under the register.mobile key
		// that regCode reads. The later password grant with "sms-41" proves the second forget
		// reached login.
		assertEquals(StateEnum.SUCCESS.getCode(), state(post("/register/captcha/send?mobile=" + mobile + "&forget=true", null)));
		Map<String, Object> bySms = post("/register/password/forget", "{\"mobile\":\"" + mobile + "\",\"validCode\":\"" + regCode(mobile) + "\",\"passWd\":\"sms-41\"}");
		assertEquals(StateEnum.SUCCESS.getCode(), state(bySms), String.valueOf(bySms));
		Map<String, Object> grant = passwordGrant("t4-user", "sms-41");
		assertEquals(StateEnum.SUCCESS.getCode(), state(grant), String.valueOf(grant));
		assertNotNull(data(grant).get("access_token"));
	}

	@Test
	void smsLoginCodeAndPhoneCaptchaGrant() {
		// A seven-digit number is refused, with a cause containing the not-a-phone-number text.
		Map<String, Object> malformed = post("/register/sms/login?mobile=1390040", null);
		assertEquals(StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode(), state(malformed));
		assertTrue(cause(malformed).contains(StateEnum.ILLEGAL_ACCOUNT_NOT_PHONE_NUMBER.getText()), cause(malformed));

		// A locked employee is refused with BaseProvider's locked message, and no login code is
		// stored for that mobile.
		String locked = "13900400052";
		createUser("t5-locked", locked, "pw-52", locked, null, false, null);
		jdbc.update("UPDATE IBPS_PARTY_EMPLOYEE SET STATUS_ = 'locked' WHERE ID_ = 't5-locked'");
		Map<String, Object> refused = post("/register/sms/login?mobile=" + locked, null);
		assertEquals(StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode(), state(refused));
		assertTrue(cause(refused).contains(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.locked")), cause(refused));
		assertNull(redis.opsForValue().get("ibps:test:captcha.mobile:" + locked));

		String mobile = "13900400051";
		createUser("t5-user", mobile, "pw-51", mobile, null, false, null);
		assertEquals(StateEnum.SUCCESS.getCode(), state(post("/register/sms/login?mobile=" + mobile, null)));
		// Login codes live under captcha.mobile, not under the register.mobile key that regCode
		// reads.
		String code = redis.opsForValue().get("ibps:test:captcha.mobile:" + mobile);
		assertTrue(code.matches(CODE));

		// The code goes in phoneCaptcha, with the mobile as username, on the password grant.
		Map<String, Object> grant = post("/token/access", "{\"grant_type\":\"password_credentials\"," + CLIENT + ",\"username\":\"" + mobile
				+ "\",\"password\":\"-\",\"phoneCaptcha\":\"" + code + "\"}");
		assertEquals(StateEnum.SUCCESS.getCode(), state(grant), String.valueOf(grant));
		assertNotNull(data(grant).get("access_token"));
	}

	@Test
	void settingsInForce() {
		boolean was = RegDBConstants.REGISTER_ENABLED;
		try {
			// Sets the flag to the opposite of its current value, so the checks prove
			// /register/open and system-info read it live and don't just match a default.
			RegDBConstants.REGISTER_ENABLED = !was;
			assertEquals(!was, get("/register/open").get("data"));
			Map<String, Object> info = data(get("/register/system-info"));
			assertEquals(!was, info.get("registerEnabled"));
			assertEquals(false, info.get("tenantEnabled"));
			assertEquals(false, ((Map<?, ?>) info.get("clientEncrypt")).get("encrypt"));
		} finally {
			RegDBConstants.REGISTER_ENABLED = was;
		}
		// Tenant mode is off in this test context, so open-tenant answers false.
		Map<String, Object> tenant = get("/register/open-tenant");
		assertEquals(StateEnum.SUCCESS.getCode(), state(tenant));
		assertEquals(false, tenant.get("data"));
	}
}
