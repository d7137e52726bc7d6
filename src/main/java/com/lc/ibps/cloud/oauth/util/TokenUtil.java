/*
 * Finds the identifier under which a token's Redis entries are keyed. When JWT mode is off, the
 * token itself is the identifier. When it is on, the incoming token is optionally decrypted with
 * the client's settings, then verified for signature, issuer and expiry, and its jti claim is
 * returned. Expiry and every other failure are mapped to separate BaseException states. The
 * three-argument overload does the same selection for a token that has just been issued.
 */
package com.lc.ibps.cloud.oauth.util;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.Verification;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.oauth.jwt.JwtUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 令牌的 Redis 键标识工具（uuid 令牌为其本身，JWT 令牌为其 jti）
 */
public class TokenUtil {

	private static final Logger logger = LoggerFactory.getLogger(TokenUtil.class);

	private TokenUtil() {
	}

	/**
	 * 由客户端提交的令牌求 Redis 键标识：非 JWT 时为令牌本身；
	 * JWT 时先以客户端密码解密，再校验签名、签发者与过期（含宽限秒数），返回 jti，非法令牌抛出异常
	 */
	public static String createTokenRedisKeyPrefix(String jwtType, String jwtEncryptName, String ivKey, String privateKey, String publicKey,
			Boolean jwt, String jwtSecret, String clientEncryptName, String clientIvKey, String clientPrivateKey, String clientPublicKey,
			String accessToken, Integer jwtLeewaySeconds, String issuer, String secret) {
		// A null or false flag means plain tokens. The token is returned unchecked, even when it
		// is blank.
		if (!Boolean.TRUE.equals(jwt)) {
			return accessToken;
		}
		if (StringUtil.isBlank(accessToken)) {
			throw new BaseException(StateEnum.ILLEGAL_TOKEN.getCode(), StateEnum.ILLEGAL_TOKEN.getText());
		}

		DecodedJWT decoded;
		try {
			String token = accessToken;
			// Decryption runs only when a client encryption name is set. A failure to decrypt
			// falls into the generic catch and reports an illegal token.
			if (StringUtil.isNotBlank(clientEncryptName)) {
				token = EncryptUtil.decrypt(clientEncryptName, accessToken, clientPrivateKey, clientPublicKey, clientIvKey);
			}
			Verification verification = JWT.require(JwtUtil.getAlgorithm(jwtType, jwtSecret, privateKey, publicKey));
			// The issuer is enforced only when one is configured.
			if (StringUtil.isNotBlank(issuer)) {
				verification.withIssuer(issuer);
			}
			// The leeway extends the expiry check only. With 30 seconds, a token that expired 20
			// seconds ago still passes.
			if (jwtLeewaySeconds != null && jwtLeewaySeconds > 0) {
				verification.acceptExpiresAt(jwtLeewaySeconds.longValue());
			}
			decoded = verification.build().verify(token);
		} catch (TokenExpiredException e) {
			logger.warn("access token expired: {}", e.getMessage());
			throw new BaseException(StateEnum.EXPIRED_TOKEN.getCode(), StateEnum.EXPIRED_TOKEN.getText());
		} catch (Exception e) {
			logger.warn("illegal access token: {}", e.getMessage());
			throw new BaseException(StateEnum.ILLEGAL_TOKEN.getCode(), StateEnum.ILLEGAL_TOKEN.getText());
		}

		// A valid token without a jti cannot be mapped to a key, so it is rejected as illegal.
		String jti = decoded.getId();
		if (StringUtil.isBlank(jti)) {
			throw new BaseException(StateEnum.ILLEGAL_TOKEN.getCode(), StateEnum.ILLEGAL_TOKEN.getText());
		}
		return jti;
	}

	/**
	 * 新生成令牌的 Redis 键标识：JWT 时为 jti，否则为令牌本身
	 */
	public static String createTokenRedisKeyPrefix(Boolean jwt, String token, String jti) {
		// Mirrors the first overload: for a new JWT the caller passes its jti, otherwise the token
		// itself.
		return Boolean.TRUE.equals(jwt) ? jti : token;
	}
}
