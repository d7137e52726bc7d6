// SmsGateway: a stand-in for three SMS vendors' send APIs (Tencent Cloud SMS API 3.0 SendSms, Aliyun Dysms SendSms,
// Huawei Cloud batchSendSms) for local runs and tests. It sends nothing: each message is printed to stdout.
// JDK only, one file:  java stubs/SmsGateway.java [--dir DIR] [--https-port 8443] [--http-port 8444]
// - makes (once, with the JDK's keytool) a self-signed certificate for localhost in DIR/gateway.p12 and a trust store
//   DIR/trust.p12 (password changeit) to give the server JVM (-Djavax.net.ssl.trustStore=DIR/trust.p12);
// - HTTPS on --https-port: Tencent (POST /, JSON body or the SDK's signed form);
// - HTTP on --http-port: Aliyun (RPC at /, query string and/or form) and Huawei (POST /sms/batchSendSms/v1, X-WSSE needed);
// - prints "<vendor> phone=.. template=.. code=.." per message (" rejected=<vendor code>" for a malformed phone),
//   and READY once both servers listen. A phone is valid as an optional +86 and 11 digits starting with 1.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;

public class SmsGateway {
	static final String PASS = "changeit";
	static final Pattern PHONE = Pattern.compile("(\\+86)?1\\d{10}"), STR = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

	interface Handler { void handle(HttpExchange x) throws Exception; }

	public static void main(String[] args) throws Exception {
		String dir = "target/sms-gateway";
		int httpsPort = 8443, httpPort = 8444;
		for (int i = 0; i < args.length; i += 2) {
			String v = i + 1 < args.length ? args[i + 1] : "";
			switch (args[i]) {
				case "--dir" -> dir = v;
				case "--https-port" -> httpsPort = Integer.parseInt(v);
				case "--http-port" -> httpPort = Integer.parseInt(v);
				default -> { System.err.println("usage: java stubs/SmsGateway.java [--dir DIR] [--https-port 8443] [--http-port 8444]"); System.exit(2); }
			}
		}
		Path d = Files.createDirectories(Path.of(dir)), ks = d.resolve("gateway.p12"), ts = d.resolve("trust.p12"), crt = d.resolve("gateway.crt");
		if (!Files.exists(ks) || !Files.exists(ts)) {
			Files.deleteIfExists(ks);
			Files.deleteIfExists(ts);
			keytool("-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
					"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", PASS, "-keypass", PASS);
			keytool("-exportcert", "-alias", "gateway", "-keystore", ks.toString(), "-storepass", PASS, "-file", crt.toString());
			keytool("-importcert", "-noprompt", "-alias", "gateway", "-file", crt.toString(), "-storetype", "PKCS12", "-keystore", ts.toString(), "-storepass", PASS);
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(ks)) { store.load(in, PASS.toCharArray()); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, PASS.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		InetAddress lo = InetAddress.getLoopbackAddress();
		HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", wrap(SmsGateway::tencent));
		HttpServer http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		http.createContext("/", wrap(SmsGateway::aliyun));
		http.createContext("/sms/batchSendSms/v1", wrap(SmsGateway::huawei));
		https.start();
		http.start();
		System.out.println("SMS gateway stand-in: tencent https://localhost:" + httpsPort + "/, aliyun http://localhost:" + httpPort
				+ "/, huawei http://localhost:" + httpPort + "/sms/batchSendSms/v1, trust store " + ts.toAbsolutePath());
		System.out.println("READY");
		System.out.flush();
	}

	/** Tencent SendSms: the API 3.0 JSON body (TC3 signing) or the form of the HmacSHA256 signing (PhoneNumberSet.0=..). */
	static void tencent(HttpExchange x) throws IOException {
		// Neither the TC3 Authorization header nor the HmacSHA256 Signature field is verified
		// here, while Tencent Cloud rejects a request whose signature does not match.
		String body = read(x);
		boolean json = body.trim().startsWith("{");
		Map<String, String> f = form(x.getRequestURI().getRawQuery(), json ? null : body);
		List<String> phones = json ? jarr(body, "PhoneNumberSet") : indexed(f, "PhoneNumberSet");
		List<String> params = json ? jarr(body, "TemplateParamSet") : indexed(f, "TemplateParamSet");
		String template = json ? jstr(body, "TemplateId") : f.get("TemplateId"), code = params.isEmpty() ? "" : params.get(0);
		if (phones.isEmpty()) {
			reply(x, 200, "{\"Response\":{\"Error\":{\"Code\":\"MissingParameter\",\"Message\":\"The request is missing a required parameter `PhoneNumberSet`.\"},\"RequestId\":\"" + id() + "\"}}");
			return;
		}
		StringJoiner set = new StringJoiner(",");
		for (String p : phones) {
			boolean ok = record("tencent", p, template, code, "InvalidParameterValue.IncorrectPhoneNumber");
			set.add("{\"SerialNo\":\"" + (ok ? id() : "") + "\",\"PhoneNumber\":\"" + esc(p) + "\",\"Fee\":" + (ok ? 1 : 0)
					+ ",\"SessionContext\":\"\",\"Code\":\"" + (ok ? "Ok" : "InvalidParameterValue.IncorrectPhoneNumber")
					+ "\",\"Message\":\"" + (ok ? "send success" : "incorrect phone number") + "\",\"IsoCode\":\"" + (ok ? "CN" : "") + "\"}");
		}
		reply(x, 200, "{\"Response\":{\"SendStatusSet\":[" + set + "],\"RequestId\":\"" + id() + "\"}}");
	}

	/** Aliyun Dysms SendSms (RPC): parameters in the query string and/or a form body; failures answer HTTP 200 too. */
	static void aliyun(HttpExchange x) throws IOException {
		// Signature and AccessKeyId are never checked, so any credentials are answered with OK,
		// while Aliyun verifies the request signature.
		Map<String, String> f = form(x.getRequestURI().getRawQuery(), read(x));
		if (!"SendSms".equals(f.get("Action"))) {
			reply(x, 404, "{\"Code\":\"InvalidAction.NotFound\",\"Message\":\"Specified api is not found, please check your url and method.\",\"RequestId\":\"" + id() + "\"}");
			return;
		}
		String code = jstr(f.getOrDefault("TemplateParam", ""), "code");
		boolean ok = true;
		for (String p : f.getOrDefault("PhoneNumbers", "").split(","))
			ok &= record("aliyun", p, f.get("TemplateCode"), code, "isv.MOBILE_NUMBER_ILLEGAL");
		reply(x, 200, ok ? "{\"Code\":\"OK\",\"Message\":\"OK\",\"BizId\":\"" + System.nanoTime() + "^0\",\"RequestId\":\"" + id() + "\"}"
				: "{\"Code\":\"isv.MOBILE_NUMBER_ILLEGAL\",\"Message\":\"invalid mobile number\",\"RequestId\":\"" + id() + "\"}");
	}

	/** Huawei batchSendSms: form (from, to, templateId, templateParas ["code"], signature) with the X-WSSE header. */
	static void huawei(HttpExchange x) throws IOException {
		String body = read(x);
		if (!"POST".equals(x.getRequestMethod())) {
			reply(x, 405, "{\"code\":\"E000001\",\"description\":\"POST only\"}");
			return;
		}
		String wsse = x.getRequestHeaders().getFirst("X-WSSE");
		// Only checks that the header mentions UsernameToken; the PasswordDigest is never checked
		// against an app key and secret, as Huawei Cloud does.
		if (wsse == null || !wsse.contains("UsernameToken")) {
			reply(x, 401, "{\"code\":\"E000004\",\"description\":\"The X-WSSE header is missing or malformed.\"}");
			return;
		}
		Map<String, String> f = form(null, body);
		List<String> paras = jarr("{\"p\":" + f.getOrDefault("templateParas", "[]") + "}", "p");
		String code = paras.isEmpty() ? "" : paras.get(0), from = f.getOrDefault("from", ""), now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
		StringJoiner result = new StringJoiner(",");
		boolean ok = true;
		for (String p : f.getOrDefault("to", "").split(",")) {
			ok &= record("huawei", p, f.get("templateId"), code, "E000510");
			result.add("{\"originTo\":\"" + esc(p) + "\",\"createTime\":\"" + now + "\",\"from\":\"" + esc(from) + "\",\"smsMsgId\":\"" + id() + "\",\"status\":\"000000\"}");
		}
		reply(x, 200, ok ? "{\"code\":\"000000\",\"description\":\"Success\",\"result\":[" + result + "]}"
				: "{\"code\":\"E000510\",\"description\":\"The SMS fails to be sent: invalid number.\",\"result\":[]}");
	}

	/** Prints the message's line; answers whether the phone is valid. */
	static boolean record(String vendor, String phone, String template, String code, String failure) {
		boolean ok = PHONE.matcher(phone).matches();
		System.out.println(vendor + " phone=" + phone + " template=" + template + " code=" + code + (ok ? "" : " rejected=" + failure));
		System.out.flush();
		return ok;
	}

	static void keytool(String... args) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
	}

	static HttpHandler wrap(Handler h) {
		return x -> {
			try { h.handle(x); } catch (Exception e) { e.printStackTrace(); reply(x, 500, "{\"error\":\"" + esc(String.valueOf(e)) + "\"}"); }
		};
	}

	static String read(HttpExchange x) throws IOException { return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8); }

	static void reply(HttpExchange x, int status, String json) throws IOException {
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		x.sendResponseHeaders(status, b.length);
		try (OutputStream o = x.getResponseBody()) { o.write(b); }
	}

	static Map<String, String> form(String query, String body) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String part : new String[] { query, body })
			if (part != null && !part.isBlank())
				for (String kv : part.trim().split("&")) {
					int i = kv.indexOf('=');
					m.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
				}
		return m;
	}

	static List<String> indexed(Map<String, String> f, String name) {
		List<String> l = new ArrayList<>();
		for (int i = 0; f.containsKey(name + "." + i); i++) l.add(f.get(name + "." + i));
		return l;
	}

	static String jstr(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*" + STR.pattern()).matcher(json);
		return m.find() ? unesc(m.group(1)) : "";
	}

	static List<String> jarr(String json, String key) {
		List<String> l = new ArrayList<>();
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
		if (m.find()) for (Matcher s = STR.matcher(m.group(1)); s.find();) l.add(unesc(s.group(1)));
		return l;
	}

	static String unesc(String s) {
		return Pattern.compile("\\\\u([0-9a-fA-F]{4})|\\\\(.)").matcher(s).replaceAll(r -> Matcher.quoteReplacement(
				r.group(1) != null ? String.valueOf((char) Integer.parseInt(r.group(1), 16)) : r.group(2)));
	}

	static String esc(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }

	static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

	static String id() { return UUID.randomUUID().toString(); }
}
