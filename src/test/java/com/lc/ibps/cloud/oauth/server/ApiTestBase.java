/*
 * Base for HTTP integration tests: a class-load block starts a separate SMS gateway process on two
 * free ports and waits for its READY line, dynamic properties point the three SMS providers at it,
 * and the JVM trust store is set to a file in the gateway's directory. Before each test AppUtil is
 * rebound to the current context, and the first test in the JVM wipes leftover Redis keys under
 * the test prefix. Helpers post JSON, run the password grant, write users straight into the tables
 * and pull state, data and variables out of results.
 */
package com.lc.ibps.cloud.oauth.server;

import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.AppUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * HTTP tests on a random port against the real Redis, with the SMS gateway stand-in (stubs/SmsGateway.java)
 * started once per JVM and mail on GreenMail's port 3025.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = {"app.redis-prefix=ibps:test", "spring.mail.port=3025"})
public abstract class ApiTestBase {

	// JSON fragment with the client credentials, spliced into request bodies such as the one
	// passwordGrant builds.
	protected static final String CLIENT = "\"client_id\":\"ibps\",\"client_secret\":\"ibps-secret\"";
	// Both ports are chosen at class load, ahead of the static block that uses them, because
	// static initialisers run in textual order.
	protected static final int HTTPS_PORT = freePort();
	protected static final int HTTP_PORT = freePort();

	static {
		try {
			// Runs the gateway's single source file with this JVM's own java launcher; stderr is
			// merged into stdout so one reader sees both.
			Process gateway = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/SmsGateway.java",
					"--dir", "target/sms-gateway", "--https-port", "" + HTTPS_PORT, "--http-port", "" + HTTP_PORT).redirectErrorStream(true).start();
			// The shutdown hook destroys the child so it does not outlive the test JVM.
			Runtime.getRuntime().addShutdownHook(new Thread(gateway::destroy));
			BufferedReader out = new BufferedReader(new InputStreamReader(gateway.getInputStream()));
			String line;
			// Blocks until the gateway prints READY, or until its output ends, in which case the
			// loop just stops.
			while ((line = out.readLine()) != null && !line.equals("READY")) {
			}
			// Keeps draining the child's output on another thread, echoing it to the console, so
			// the child never stalls on a full pipe.
			new Thread(() -> out.lines().forEach(System.out::println)).start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Set in the static block, before any test context starts, so HTTPS calls from the
		// application to the gateway use this trust store.
		System.setProperty("javax.net.ssl.trustStore", "target/sms-gateway/trust.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	@DynamicPropertySource
	static void smsGateway(DynamicPropertyRegistry registry) {
		// Tencent goes to the HTTPS port as bare host and port; aliyun and huawei use the HTTP
		// port, huawei with its full send path.
		registry.add("sms.tencent.url", () -> "localhost:" + HTTPS_PORT);
		registry.add("sms.aliyun.url", () -> "http://localhost:" + HTTP_PORT);
		registry.add("sms.huawei.url", () -> "http://localhost:" + HTTP_PORT + "/sms/batchSendSms/v1");
	}

	@Autowired
	protected TestRestTemplate rest;
	@Autowired
	protected JdbcTemplate jdbc;
	@Autowired
	protected StringRedisTemplate redis;
	@Autowired
	private ApplicationContext context;

	/** AppUtil keeps the last context started; a class with its own settings (another context) must not leak them into the next. */
	@BeforeEach
	void bindAppUtil() {
		new AppUtil().setApplicationContext(context);
	}

	private static boolean redisCleaned;

	/** Drops what an earlier run left under the test prefix, once per JVM. */
	@BeforeEach
	void cleanRedis() {
		// A static flag rather than an instance field, because JUnit creates a new instance for
		// each test.
		if (redisCleaned) {
			return;
		}
		redisCleaned = true;
		// KEYS scans the whole keyspace; the pattern matches the app.redis-prefix given in the
		// annotation.
		Set<String> keys = redis.keys("ibps:test:*");
		if (keys != null && !keys.isEmpty()) {
			redis.delete(keys);
		}
	}

	/** POST a JSON body (or null) with header pairs name, value. */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> post(String path, Object body, String... headers) {
		// Returns the raw JSON body as a map without checking the HTTP status, so an error
		// response still yields its body.
		return rest.exchange(path, HttpMethod.POST, new HttpEntity<>(body, headers(headers)), Map.class).getBody();
	}

	@SuppressWarnings("unchecked")
	protected Map<String, Object> get(String path, String... headers) {
		return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers(headers)), Map.class).getBody();
	}

	/** The password grant; answers the whole result. */
	protected Map<String, Object> passwordGrant(String username, String password) {
		// The body is built by concatenation without escaping, so username and password must not
		// contain quotes or backslashes.
		return post("/token/access", "{\"grant_type\":\"password_credentials\"," + CLIENT + ",\"username\":\"" + username + "\",\"password\":\"" + password + "\"}");
	}

	/** The access token of a successful password grant. */
	protected String token(String username, String password) {
		// If the grant failed and data is absent, data returns null and this line throws
		// NullPointerException.
		return (String) data(passwordGrant(username, password)).get("access_token");
	}

	/** A party user with an active employee (tenantId may be null). */
	protected void createUser(String id, String account, String password, String mobile, String email, boolean isSuper, String tenantId) {
		// MERGE with KEY is an upsert on ID_, so a second call with the same id rewrites the row;
		// the password is stored as SHA-256 and the account doubles as the full name.
		jdbc.update("MERGE INTO IBPS_PARTY_USER (ID_, ACCOUNT_, PASSWORD_, FULLNAME_, IS_SUPER_, TENANT_ID_, CREATE_TIME_) KEY (ID_) VALUES (?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)",
				id, account, EncryptUtil.encryptSha256(password), account, isSuper ? "Y" : "N", tenantId);
		// The employee shares the user's id and starts as actived, the same status PartyEmployee
		// writes on unlock.
		jdbc.update("MERGE INTO IBPS_PARTY_EMPLOYEE (ID_, NAME_, STATUS_, MOBILE_, EMAIL_) KEY (ID_) VALUES (?, ?, 'actived', ?, ?)", id, account, mobile, email);
	}

	protected static int state(Map<String, Object> result) {
		// Unboxing cast; a result without state throws NullPointerException.
		return (Integer) result.get("state");
	}

	@SuppressWarnings("unchecked")
	protected static Map<String, Object> data(Map<String, Object> result) {
		return (Map<String, Object>) result.get("data");
	}

	@SuppressWarnings("unchecked")
	protected static Map<String, Object> variables(Map<String, Object> result) {
		return (Map<String, Object>) result.get("variables");
	}

	private static HttpHeaders headers(String... pairs) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		// Reads the arguments two at a time and ignores a trailing name without a value; for
		// example, three arguments add only the first pair.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			headers.add(pairs[i], pairs[i + 1]);
		}
		return headers;
	}

	private static int freePort() {
		// Port 0 asks the operating system for a free port; the socket closes on return, releasing
		// the port for the gateway.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
