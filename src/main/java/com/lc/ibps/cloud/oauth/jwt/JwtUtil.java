/*
 * Builds signed JWT access tokens. getAlgorithm chooses RSA256 from Base64 keys or HMAC256 from a
 * shared secret. createToken then adds the JWT ID, an optional issuer, audience and expiry, and
 * the grant, client and user claims, signs the token, and can encrypt the whole result. User claim
 * values pass through userClaim, which encrypts them only when an encryption name is given.
 */
package com.lc.ibps.cloud.oauth.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.oauth.entity.ContextDTO;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

/**
 * JWT 访问令牌生成工具
 */
public class JwtUtil {

	/** RSA 签名类型 */
	private static final String RSA = "RSA";

	/**
	 * Claim names written into every token; changing one changes the token format.
	 */
	private static final String CLAIM_GRANT_TYPE = "grant_type";
	private static final String CLAIM_CLIENT_ID = "client_id";
	private static final String CLAIM_ACCOUNT = "account";
	private static final String CLAIM_USER_ID = "user_id";
	private static final String CLAIM_TENANT_ID = "tenant_id";

	private JwtUtil() {
	}

	/**
	 * 生成 JWT：HMAC256(jwtSecret)，jwtType 为 RSA 时以 Base64 密钥对做 RSA256；
	 * jwtEncryptName 非空时用户声明加密，clientEncryptName 非空时整个令牌以客户端密码加密
	 */
	public static String createToken(String jwtType, String jwtEncryptName, String ivKey, String privateKey, String publicKey, String jwtSecret,
			String clientEncryptName, String clientIvKey, String clientPrivateKey, String clientPublicKey,
			String issuer, String audience, String secret, Integer expires, ContextDTO contextDTO) {
		Algorithm algorithm = getAlgorithm(jwtType, jwtSecret, privateKey, publicKey);

		// The jti comes from the context, so contextDTO must not be null.
		JWTCreator.Builder builder = JWT.create().withJWTId(contextDTO.getJti());
		if (StringUtil.isNotBlank(issuer)) {
			builder.withIssuer(issuer);
		}
		if (StringUtil.isNotBlank(audience)) {
			builder.withAudience(audience);
		}
		if (expires != null) {
			// Seconds are converted using long arithmetic: 7200 gives now plus 7,200,000 ms,
			// whereas int arithmetic would overflow above about 2,147,483 seconds. A null expires
			// gives a token with no exp claim.
			builder.withExpiresAt(new Date(System.currentTimeMillis() + expires.longValue() * 1000L));
		}
		addClaim(builder, CLAIM_GRANT_TYPE, contextDTO.getGrantType());
		addClaim(builder, CLAIM_CLIENT_ID, contextDTO.getClientId());

		PartyUserPo user = contextDTO.getUser();
		// With no user, as in a client-only context, the token gets no account, user_id or
		// tenant_id claims.
		if (user != null) {
			addClaim(builder, CLAIM_ACCOUNT, userClaim(jwtEncryptName, user.getAccount(), secret, publicKey, ivKey));
			addClaim(builder, CLAIM_USER_ID, userClaim(jwtEncryptName, user.getUserId(), secret, publicKey, ivKey));
			addClaim(builder, CLAIM_TENANT_ID, userClaim(jwtEncryptName, user.getTenantId(), secret, publicKey, ivKey));
		}

		// The token is signed before client encryption, so a receiver must decrypt it with the
		// client's keys before it can verify the signature.
		String token = builder.sign(algorithm);
		if (StringUtil.isNotBlank(clientEncryptName)) {
			token = EncryptUtil.encrypt(clientEncryptName, token, clientPrivateKey, clientPublicKey, clientIvKey);
		}
		return token;
	}

	/**
	 * 签名算法：jwtType 为 RSA 时取 Base64 编码的 X.509 公钥与 PKCS#8 私钥（仅校验时私钥可为空），否则 HMAC256
	 */
	public static Algorithm getAlgorithm(String jwtType, String jwtSecret, String privateKey, String publicKey) {
		// The type match ignores case, so both rsa and RSA choose RSA. Any other value, including
		// null, falls through to HMAC256 with jwtSecret.
		if (RSA.equalsIgnoreCase(jwtType)) {
			try {
				KeyFactory keyFactory = KeyFactory.getInstance(RSA);
				RSAPublicKey rsaPublicKey = null;
				if (StringUtil.isNotBlank(publicKey)) {
					rsaPublicKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(decodeKey(publicKey)));
				}
				RSAPrivateKey rsaPrivateKey = null;
				if (StringUtil.isNotBlank(privateKey)) {
					rsaPrivateKey = (RSAPrivateKey) keyFactory.generatePrivate(new PKCS8EncodedKeySpec(decodeKey(privateKey)));
				}
				return Algorithm.RSA256(rsaPublicKey, rsaPrivateKey);
			} catch (GeneralSecurityException e) {
				// Invalid key specs are rethrown as IllegalArgumentException, which keeps the
				// checked security exception out of callers' signatures.
				throw new IllegalArgumentException("invalid RSA key of token.", e);
			}
		}
		return Algorithm.HMAC256(jwtSecret);
	}

	/**
	 * Base64 密钥解码，容忍 PEM 头尾与换行
	 */
	private static byte[] decodeKey(String key) {
		// A PEM block with its header, footer and line breaks is reduced to the bare Base64 body
		// before decoding. A key that is already bare passes through unchanged.
		String text = key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		return Base64.getDecoder().decode(text);
	}

	private static String userClaim(String jwtEncryptName, String value, String secret, String publicKey, String ivKey) {
		// A null value stays null so that addClaim drops it. Without an encryption name, the value
		// is stored unencrypted.
		if (value == null || StringUtil.isBlank(jwtEncryptName)) {
			return value;
		}
		return EncryptUtil.encrypt(jwtEncryptName, value, secret, publicKey, ivKey);
	}

	private static void addClaim(JWTCreator.Builder builder, String name, String value) {
		// Null values are skipped, so a missing field leaves the claim out instead of writing a
		// null claim.
		if (value != null) {
			builder.withClaim(name, value);
		}
	}
}
