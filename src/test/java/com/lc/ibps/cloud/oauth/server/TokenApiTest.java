/*
 * Drives the token routes over HTTP and checks their effects in Redis under "ibps:test:" keys and
 * in the employee, log and client tables through JDBC. user(name, n) gives each test its own
 * account and mobile, so counters, lock states and tokens don't leak between tests. Settings that
 * change behaviour (the retry limit, captcha, direct context, JWT, multi-terminal) live on the
 * running server's beans. Tests flip them and restore the old values in finally. Several cases
 * expect a provider's internal error to be answered by a route's catch with another state while
 * the cause keeps the original text, so tests check both.
 */
package com.lc.ibps.cloud.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.cloud.oauth.server.config.TokenConfig;
import com.lc.ibps.cloud.oauth.server.config.UserConfig;
import com.lc.ibps.cloud.oauth.server.config.UserLimitConfig;
import com.lc.ibps.cloud.oauth.server.provider.TokenProvider;
import com.lc.ibps.org.party.domain.PartyEmployee;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The token jobs through their HTTP routes: the four grants, single sign-on, third-party login state, verify,
 * switching user, token lists and removal, cache cleaning, locale messages and JWT tokens.
 */
class TokenApiTest extends ApiTestBase {

	/**
	 * PASSWORD is given to every account made by user(); ADMIN_PASSWORD logs in as "admin".
	 */
	private static final String PASSWORD = "t3-Passw0rd";
	private static final String ADMIN_PASSWORD = "123456";

	@Autowired
	private TokenConfig tokenConfig;
	@Autowired
	private UserConfig userConfig;
	@Autowired
	private UserLimitConfig userLimitConfig;
	@Autowired
	private PartyEmployee partyEmployee;
	@Autowired
	private TokenProvider tokenProvider;

	/** A fresh active non-super user "t3-<name>" with PASSWORD; answers the account. */
	private String user(String name, int n) {
		String account = "t3-" + name;
		// The mobile is "1393000" plus n padded to four digits; for example, n = 7 gives
		// "13930000007". Tests pass distinct n values so mobiles don't collide.
		createUser(account, account, PASSWORD, "1393000" + String.format("%04d", n), account + "@t3.example", false, null);
		return account;
	}

	/**
	 * fields is the inner JSON joined after CLIENT. For example, grant(pair("grant_type",
	 * "client_credentials")) posts {CLIENT,"grant_type":"client_credentials"}.
	 */
	private Map<String, Object> grant(String fields) {
		return post("/token/access", "{" + CLIENT + "," + fields + "}");
	}

	/**
	 * pair("state", "s1") gives "state":"s1". A null value becomes the text "null", and nothing is
	 * escaped.
	 */
	private static String pair(String name, String value) {
		return "\"" + name + "\":\"" + value + "\"";
	}

	private Map<String, Object> verify(String token) {
		return get("/token/verify?access_token=" + token);
	}

	/**
	 * The caller's token goes in the body as access_token. For the exit path the username is null
	 * and is sent as "null".
	 */
	private Map<String, Object> switchUser(String path, String username, String accessToken) {
		return post(path, "{" + pair("grant_type", "password_credentials") + "," + CLIENT + "," + pair("username", username) + ","
				+ pair("access_token", accessToken) + "}");
	}

	/**
	 * type "token" removes access tokens and "refresh" removes refresh tokens. The caller proves
	 * itself with the header token, which may differ from the one removed.
	 */
	private Map<String, Object> removeTokens(String callerToken, String type, String token) {
		return post("/token/remove", "{" + pair("type", type) + ",\"tokens\":[\"" + token + "\"]}", "X-Authorization-access_token", callerToken);
	}

	private String employeeStatus(String account) {
		return jdbc.queryForObject("SELECT STATUS_ FROM IBPS_PARTY_EMPLOYEE WHERE ID_ = ?", String.class, account);
	}

	/**
	 * data is text for several routes: verify answers the identity, /user/login a login state, and
	 * /authorize/apply a code.
	 */
	private static String dataText(Map<String, Object> result) {
		return (String) result.get("data");
	}

	@Test
	void passwordGrantAnswersTokenAndCountsWrongPasswords() {
		Map<String, Object> result = passwordGrant("admin", ADMIN_PASSWORD);
		assertEquals(StateEnum.SUCCESS.getCode(), state(result));
		assertNotNull(data(result).get("refresh_token"));
		// verify answers the token's identity, here "admin", as data.
		assertEquals("admin", dataText(verify((String) data(result).get("access_token"))));

		String account = user("wrong", 1);
		// first wrong password: below both the captcha (3) and the lock (5) retries, limit off
		assertEquals(StateEnum.ILLEGAL_ACCOUNT_PASSWORD_REQUEST_VALIDCODE.getCode(), state(passwordGrant(account, "bad")));
		// The wrong-password count is kept as text under login.retry.<account>.
		assertEquals("1", redis.opsForValue().get("ibps:test:login.retry:" + account));
		// a success clears the count
		assertEquals(StateEnum.SUCCESS.getCode(), state(passwordGrant(account, PASSWORD)));
		assertNull(redis.opsForValue().get("ibps:test:login.retry:" + account));
	}

	@Test
	void userLimitLocksAfterRetriesAndRefusesNoLoginAccounts() throws InterruptedException {
		String account = user("lock", 2);
		String noLogin = user("nologin", 3);
		// Taken before the lock so the test can later show that verify refuses an already-issued
		// token.
		String before = token(account, PASSWORD);
		boolean enabled = userLimitConfig.isEnabled();
		int retry = userLimitConfig.getRetry();
		List<String> noLogins = userLimitConfig.getNoLogin();
		try {
			userLimitConfig.setEnabled(true);
			userLimitConfig.setRetry(2);
			// An account on the no-login list is refused as locked even with the right password.
			userLimitConfig.setNoLogin(List.of(noLogin));

			assertEquals(StateEnum.ILLEGAL_ACCOUNT_PASSWORD_REQUEST_VALIDCODE.getCode(), state(passwordGrant(account, "bad")));
			assertEquals(StateEnum.ILLEGAL_ACCOUNT_LOCKED.getCode(), state(passwordGrant(account, "bad")));
			// The lock is written after the grant answers, so the test polls for up to about 5 s.
			for (int i = 0; i < 50 && !"locked".equals(employeeStatus(account)); i++) {
				Thread.sleep(100);
			}
			assertEquals("locked", employeeStatus(account));
			// Once locked, even the right password is refused.
			assertEquals(StateEnum.ILLEGAL_ACCOUNT_LOCKED.getCode(), state(passwordGrant(account, PASSWORD)));
			// verify throws LockedAccountException without setting a state, so its catch answers ILLEGAL_TOKEN, the cause says locked
			Map<String, Object> locked = verify(before);
			assertEquals(StateEnum.ILLEGAL_TOKEN.getCode(), state(locked));
			assertEquals(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.locked"), locked.get("cause"));

			assertEquals(StateEnum.ILLEGAL_ACCOUNT_LOCKED.getCode(), state(passwordGrant(noLogin, PASSWORD)));
		} finally {
			userLimitConfig.setEnabled(enabled);
			userLimitConfig.setRetry(retry);
			userLimitConfig.setNoLogin(noLogins);
		}
	}

	/** A lock with no time limit, before a timed lock's unlock is due, cancels that unlock (waits out the shortest time, 1 minute). */
	@Test
	void laterLockCancelsPendingUnlock() throws InterruptedException {
		String account = user("relock", 12);
		// Sets a one-minute timed lock, then a manual lock with 0, before the timed unlock is due.
		partyEmployee.lockByAccount(account, "time", 1);
		partyEmployee.lockByAccount(account, "manual", 0);
		// Waits 62 s, two seconds past the one-minute unlock, so a pending unlock would already
		// have run.
		Thread.sleep(62_000);
		assertEquals("locked", employeeStatus(account));
	}

	@Test
	void captchaIsRequiredWhenEnabled() {
		String account = user("captcha", 4);
		boolean enabled = userConfig.getCaptcha().isEnabled();
		try {
			userConfig.getCaptcha().setEnabled(true);
			// The image comes back as a base64 PNG data URI, and its code is stored under
			// captcha.<requestId>.
			Map<String, Object> image = get("/user/captcha?requestId=t3-r1");
			assertEquals(StateEnum.SUCCESS.getCode(), state(image));
			assertTrue(dataText(image).startsWith("data:image/png;base64,"));
			String code = redis.opsForValue().get("ibps:test:captcha:t3-r1");
			assertNotNull(code);

			String login = pair("grant_type", "password_credentials") + "," + pair("username", account) + "," + pair("password", PASSWORD) + ",";
			// The code is sent upper-cased and still accepted.
			assertEquals(StateEnum.SUCCESS.getCode(), state(grant(login + pair("requestId", "t3-r1") + "," + pair("captcha", code.toUpperCase()))));
			// a code serves once
			assertNull(redis.opsForValue().get("ibps:test:captcha:t3-r1"));

			get("/user/captcha?requestId=t3-r2");
			// CaptchaUtil throws BaseException(ILLEGAL_VALID_CODE); accessToken's catch-all answers ILLEGAL_REQUEST
			Map<String, Object> wrong = grant(login + pair("requestId", "t3-r2") + "," + pair("captcha", "no-such-code"));
			assertEquals(StateEnum.ILLEGAL_REQUEST.getCode(), state(wrong));
			assertEquals(StateEnum.ILLEGAL_VALID_CODE.getText(), wrong.get("cause"));
		} finally {
			userConfig.getCaptcha().setEnabled(enabled);
		}
	}

	@Test
	void singleSignOnTurnsLoginStateIntoCodeAndToken() {
		String account = user("sso", 5);
		String loginVo = "{" + pair("username", account) + "," + pair("password", PASSWORD) + "}";
		// The login answers a login state, kept in Redis under login.state.<state> with the
		// account as value.
		Map<String, Object> login = post("/user/login", loginVo);
		assertEquals(StateEnum.SUCCESS.getCode(), state(login));
		assertEquals(account, redis.opsForValue().get("ibps:test:login.state:" + dataText(login)));

		// The apply answers a code as data and echoes the caller's state "s1" in variables.
		Map<String, Object> apply = post("/authorize/apply", "{" + pair("client_id", "ibps") + "," + pair("login_state", dataText(login)) + "," + pair("state", "s1") + "}");
		assertEquals(StateEnum.SUCCESS.getCode(), state(apply));
		assertEquals("s1", variables(apply).get("state"));
		Map<String, Object> byCode = grant(pair("grant_type", "authorization_code") + "," + pair("authorize_code", dataText(apply)));
		assertEquals(StateEnum.SUCCESS.getCode(), state(byCode));
		assertEquals(account, dataText(verify((String) data(byCode).get("access_token"))));
		// the code serves once
		assertEquals(StateEnum.ILLEGAL_LOGIN_STATE.getCode(), state(grant(pair("grant_type", "authorization_code") + "," + pair("authorize_code", dataText(apply)))));

		// the login state was used up by the code
		Map<String, Object> unknown = post("/authorize/apply", "{" + pair("client_id", "ibps") + "," + pair("login_state", dataText(login)) + "}");
		assertEquals(StateEnum.ILLEGAL_LOGIN_STATE.getCode(), state(unknown));

		// A fresh login state also works directly as loginState on the password grant, without the
		// code step.
		String state = dataText(post("/user/login", loginVo));
		Map<String, Object> byState = grant(pair("grant_type", "password_credentials") + "," + pair("loginState", state));
		assertEquals(StateEnum.SUCCESS.getCode(), state(byState));
		assertEquals(account, dataText(verify((String) data(byState).get("access_token"))));
	}

	@Test
	void clientCredentialsRefreshTokenAndUnknownGrantType() {
		Map<String, Object> client = grant(pair("grant_type", "client_credentials"));
		assertEquals(StateEnum.SUCCESS.getCode(), state(client));
		// For a client token, verify answers the client id instead of an account.
		assertEquals("ibps", dataText(verify((String) data(client).get("access_token"))));

		String account = user("refresh", 6);
		Map<String, Object> first = data(passwordGrant(account, PASSWORD));
		Map<String, Object> refreshed = grant(pair("grant_type", "refresh_token") + "," + pair("refresh_token", (String) first.get("refresh_token")));
		assertEquals(StateEnum.SUCCESS.getCode(), state(refreshed));
		String newToken = (String) data(refreshed).get("access_token");
		assertNotEquals(first.get("access_token"), newToken);
		// the old access token's key is gone, its expired-marker stays
		assertEquals(StateEnum.EXPIRED_TOKEN.getCode(), state(verify((String) first.get("access_token"))));
		assertEquals(account, dataText(verify(newToken)));

		// An unsupported grant type such as "implicit" answers ILLEGAL_GRANT_TYPE.
		assertEquals(StateEnum.ILLEGAL_GRANT_TYPE.getCode(), state(grant(pair("grant_type", "implicit"))));

		// with multi-terminal login, a client's refresh checks and saves the client's terminal tag
		try {
			// The switch is a private field of the provider, so it is set by reflection and put
			// back to false in finally.
			ReflectionTestUtils.setField(tokenProvider, "multiTerminalLoginEnable", true);
			// The single-tag header is stored under single.type.<client id>, and the refresh
			// overwrites it with the new tag.
			Map<String, Object> pc = post("/token/access", "{" + CLIENT + "," + pair("grant_type", "client_credentials") + "}", "X-Authorization-single-tag", "pc");
			assertEquals("pc", redis.opsForValue().get("ibps:test:single.type:ibps"));
			post("/token/access", "{" + pair("grant_type", "refresh_token") + "," + pair("refresh_token", (String) data(pc).get("refresh_token")) + "}", "X-Authorization-single-tag", "app");
			assertEquals("app", redis.opsForValue().get("ibps:test:single.type:ibps"));
		} finally {
			ReflectionTestUtils.setField(tokenProvider, "multiTerminalLoginEnable", false);
		}

		// a client without the sso scope is refused it (thrown inside; the catch answers ILLEGAL_REQUEST)
		jdbc.update("MERGE INTO IBPS_AUTH_CLIENT (ID_, CLIENT_ID_, CLIENT_SECRET_, CLIENT_URI_, SCOPE_, GRANT_TYPES_, STATUS_, EXPIRE_TIME_) KEY (ID_)"
				+ " VALUES ('t3-scope', 't3-scope', 't3-secret', 'localhost', 'openid', 'client_credentials', 'pass', '2099-12-31 23:59:59')");
		Map<String, Object> noScope = post("/token/access", "{" + pair("grant_type", "client_credentials") + "," + pair("client_id", "t3-scope") + ","
				+ pair("client_secret", "t3-secret") + "}");
		assertEquals(StateEnum.ILLEGAL_REQUEST.getCode(), state(noScope));
		assertEquals(String.format(StateEnum.ILLEGAL_PERMISSION_SCOPE_NOT_SUPPORT.getText(), "sso"), noScope.get("cause"));
	}

	@Test
	void thirdPartyCheckCodeAndLoginState() {
		String account = user("third", 7);
		// A Referer on the same host as redirect_uri gets a check code, which login-state3rd takes
		// below.
		Map<String, Object> apply = get("/authorize/apply3rd?client_id=ibps&redirect_uri=localhost", "Referer", "http://localhost/");
		assertEquals(StateEnum.SUCCESS.getCode(), state(apply));
		// ILLEGAL_AUTH_REDIRECT_URI is thrown inside; the catch answers ILLEGAL_CLIENT_ID_SECRET
		Map<String, Object> foreign = get("/authorize/apply3rd?client_id=ibps&redirect_uri=localhost", "Referer", "http://evil.example/");
		assertEquals(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode(), state(foreign));

		// The credentials are nested under loginVo, and check_code is the value answered by
		// apply3rd.
		Map<String, Object> loginState = post("/authorize/login-state3rd", "{\"loginVo\":{" + pair("username", account) + "," + pair("password", PASSWORD) + "},"
				+ pair("response_type", "authorization_code") + "," + pair("client_id", "ibps") + "," + pair("check_code", dataText(apply)) + ","
				+ pair("redirect_uri", "localhost") + "}");
		assertEquals(StateEnum.SUCCESS.getCode(), state(loginState));
		assertEquals(account, redis.opsForValue().get("ibps:test:login.state:" + dataText(loginState)));
	}

	@Test
	@SuppressWarnings("unchecked")
	void verifyAnswersAccountAndContext() {
		String account = user("context", 8);
		String token = token(account, PASSWORD);
		Map<String, Object> plain = verify(token);
		assertEquals(StateEnum.SUCCESS.getCode(), state(plain));
		assertEquals(account, dataText(plain));

		// The systemid header becomes the context's systemId, and a tenantId entry is present even
		// outside tenant mode.
		Map<String, Object> withContext = get("/token/verify/context?needContext=true&access_token=" + token, "X-Authorization-systemid", "sys1");
		assertEquals(StateEnum.SUCCESS.getCode(), state(withContext));
		Map<String, Object> context = (Map<String, Object>) variables(withContext).get("context");
		assertEquals(account, ((Map<String, Object>) context.get("user")).get("account"));
		assertTrue(context.containsKey("tenantId"));
		assertEquals("sys1", context.get("systemId"));

		// With direct on, verify/context leaves the context out of the answer and writes its JSON
		// to Redis under this key. The key has no "ibps:test:" prefix, so finally deletes it by
		// hand.
		String key = account + ".null.context";
		boolean direct = tokenConfig.isDirect();
		try {
			tokenConfig.setDirect(true);
			Map<String, Object> stored = get("/token/verify/context?needContext=true&access_token=" + token);
			assertEquals(StateEnum.SUCCESS.getCode(), state(stored));
			assertFalse(variables(stored).containsKey("context"));
			String json = redis.opsForValue().get(key);
			assertNotNull(json);
			assertTrue(json.contains(account));
		} finally {
			tokenConfig.setDirect(direct);
			redis.delete(key);
		}
	}

	@Test
	void switchUserAndExit() {
		String other = user("switched", 9);
		String admin = token("admin", ADMIN_PASSWORD);
		// Counting first makes the +1 check see only the log row this switch writes, with admin as
		// CREATEOR_.
		Integer logsBefore = jdbc.queryForObject("SELECT COUNT(*) FROM IBPS_LOG WHERE TYPE_ = 'switchUser' AND OP_ = ?", Integer.class, other);

		Map<String, Object> switched = switchUser("/token/switch", other, admin);
		assertEquals(StateEnum.SUCCESS.getCode(), state(switched));
		String switchedToken = (String) data(switched).get("access_token");
		assertEquals(other, dataText(verify(switchedToken)));
		assertEquals(logsBefore + 1, jdbc.queryForObject("SELECT COUNT(*) FROM IBPS_LOG WHERE TYPE_ = 'switchUser' AND OP_ = ? AND CREATEOR_ = 'admin'", Integer.class, other));

		// Exit is called with the switched token and answers a new token for admin.
		Map<String, Object> exit = switchUser("/token/switch/exit", null, switchedToken);
		assertEquals(StateEnum.SUCCESS.getCode(), state(exit));
		assertEquals("admin", dataText(verify((String) data(exit).get("access_token"))));
		// the switched token and its refresh token end with the switch
		assertEquals(StateEnum.EXPIRED_TOKEN.getCode(), state(verify(switchedToken)));
		assertFalse(redis.hasKey("ibps:test:refresh.token:" + data(switched).get("refresh_token")));

		// a switched token's refresh entry holds no password
		Map<String, Object> again = switchUser("/token/switch", other, (String) data(exit).get("access_token"));
		Map<String, Object> refreshed = grant(pair("grant_type", "refresh_token") + "," + pair("refresh_token", (String) data(again).get("refresh_token")));
		assertEquals(StateEnum.SUCCESS.getCode(), state(refreshed));
		assertEquals(other, dataText(verify((String) data(refreshed).get("access_token"))));

		// ILLEGAL_ACCOUNT_SWITCHING_NOT_ADMIN is thrown inside; the catch answers ILLEGAL_REQUEST
		Map<String, Object> refused = switchUser("/token/switch", "admin", token(other, PASSWORD));
		assertEquals(StateEnum.ILLEGAL_REQUEST.getCode(), state(refused));
		assertEquals(StateEnum.ILLEGAL_ACCOUNT_SWITCHING_NOT_ADMIN.getText(), refused.get("cause"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void queryAndRemoveTokens() {
		String account = user("tokens", 10);
		// the list is of every live refresh token: start from none
		redis.delete(redis.keys("ibps:test:refresh.token:*"));
		String admin = token("admin", ADMIN_PASSWORD);
		Map<String, Object> byToken = data(passwordGrant(account, PASSWORD));
		// admin plus two grants for the account give three refresh tokens, hence totalCount 3.
		Map<String, Object> byRefresh = data(passwordGrant(account, PASSWORD));

		Map<String, Object> query = post("/token/query", "{\"requestPage\":{\"pageNo\":1,\"limit\":10}}", "X-Authorization-access_token", admin);
		assertEquals(StateEnum.SUCCESS.getCode(), state(query));
		List<Map<String, Object>> rows = (List<Map<String, Object>>) data(query).get("dataResult");
		// toMap throws on a repeated key, so each row must carry a distinct refresh token.
		Map<String, Map<String, Object>> byRefreshToken = rows.stream().collect(Collectors.toMap(row -> (String) row.get("refreshToken"), row -> row));
		Map<String, Object> row = byRefreshToken.get((String) byToken.get("refresh_token"));
		assertNotNull(row);
		assertEquals(account, row.get("identity"));
		assertEquals(byToken.get("access_token"), row.get("accessToken"));
		assertTrue(((Number) row.get("accessTokenTtlSeconds")).longValue() > 0);
		assertTrue(((Number) row.get("refreshTokenTtlSeconds")).longValue() > 0);
		assertTrue(byRefreshToken.containsKey((String) byRefresh.get("refresh_token")));
		assertEquals(3, ((Map<String, Object>) data(query).get("pageResult")).get("totalCount"));

		// Removing by access token kills only that token. Removing by refresh token also kills its
		// access token and deletes its Redis entry.
		assertEquals(StateEnum.SUCCESS.getCode(), state(removeTokens(admin, "token", (String) byToken.get("access_token"))));
		assertEquals(StateEnum.ILLEGAL_TOKEN.getCode(), state(verify((String) byToken.get("access_token"))));
		assertEquals(StateEnum.SUCCESS.getCode(), state(removeTokens(admin, "refresh", (String) byRefresh.get("refresh_token"))));
		assertEquals(StateEnum.ILLEGAL_TOKEN.getCode(), state(verify((String) byRefresh.get("access_token"))));
		assertFalse(redis.hasKey("ibps:test:refresh.token:" + byRefresh.get("refresh_token")));

		// ILLEGAL_TOKEN_DELETE is thrown inside; the catch answers ERROR_SYSTEM_AUTH
		assertEquals(StateEnum.ERROR_SYSTEM_AUTH.getCode(), state(removeTokens(admin, "token", admin)));
		assertEquals("admin", dataText(verify(admin)));
	}

	@Test
	void cleanUserCacheAndTokens() {
		String account = user("clean", 11);
		String admin = token("admin", ADMIN_PASSWORD);
		String first = token(account, PASSWORD);
		String second = token(account, PASSWORD);
		assertEquals(account, dataText(verify(first)));
		// Verifying fills the user cache under user.<account>, which cache clean deletes.
		assertTrue(redis.hasKey("ibps:test:user:" + account));

		assertEquals(StateEnum.SUCCESS.getCode(), state(post("/user/cache/clean?userId=" + account, null, "X-Authorization-access_token", admin)));
		assertFalse(redis.hasKey("ibps:test:user:" + account));

		// Token clean ends every token of the account, while admin's token is untouched.
		assertEquals(StateEnum.SUCCESS.getCode(), state(post("/user/token/clean?userId=" + account, null, "X-Authorization-access_token", admin)));
		assertFalse(verify(first).get("state").equals(StateEnum.SUCCESS.getCode()));
		assertFalse(verify(second).get("state").equals(StateEnum.SUCCESS.getCode()));
		assertEquals("admin", dataText(verify(admin)));
	}

	@Test
	@SuppressWarnings("unchecked")
	void localeMessages() {
		// Answers one entry per locale for the code, exactly two here, with each entry carrying
		// its locale and message.
		List<Map<String, Object>> all = rest.getForObject("/message/source/messages?code=login.title", List.class);
		List<String> locales = new ArrayList<>();
		all.forEach(message -> locales.add(message.get("locale") + "=" + message.get("message")));
		assertTrue(locales.containsAll(List.of("zh_CN=\u767b\u5f55", "en=Login")), locales.toString());
		assertEquals(2, all.size());

		// Given a locale, the route answers one message map with its code.
		Map<String, Object> en = get("/message/source/message?locale=en&code=login.title");
		assertEquals("login.title", en.get("code"));
		assertEquals("Login", en.get("message"));
	}

	@Test
	void jwtAccessTokens() {
		try {
			tokenConfig.setJwt(true);
			String token = token("admin", ADMIN_PASSWORD);
			// A JWT has three dot-separated parts. Replacing its last two characters below breaks
			// the signature, so verify answers ILLEGAL_TOKEN.
			assertEquals(3, token.split("\\.").length);
			assertEquals("admin", dataText(verify(token)));
			assertEquals(StateEnum.ILLEGAL_TOKEN.getCode(), state(verify(token.substring(0, token.length() - 2) + "xx")));

			// a refresh without a client id keeps the stored one in the new token
			String refreshToken = (String) data(passwordGrant("admin", ADMIN_PASSWORD)).get("refresh_token");
			Map<String, Object> refreshed = data(post("/token/access", "{" + pair("grant_type", "refresh_token") + "," + pair("refresh_token", refreshToken) + "}"));
			// JWT.decode reads claims without checking the signature, which is enough to see the
			// client_id carried into the refreshed token.
			assertEquals("ibps", JWT.decode((String) refreshed.get("access_token")).getClaim("client_id").asString());
			// a JWT caller may not remove its own refresh token (ILLEGAL_TOKEN_DELETE inside; the catch answers ERROR_SYSTEM_AUTH)
			String own = (String) refreshed.get("refresh_token");
			assertEquals(StateEnum.ERROR_SYSTEM_AUTH.getCode(), state(removeTokens((String) refreshed.get("access_token"), "refresh", own)));
			// The refused removal leaves the refresh token's key in place.
			assertTrue(redis.hasKey("ibps:test:refresh.token:" + own));
		} finally {
			tokenConfig.setJwt(false);
		}
	}
}
