/*
 * Wraps Hutool crypto for SHA-256 hashing and for AES or RSA text encryption with Base64
 * ciphertext, picking the algorithm by a case-insensitive name. The one-argument decrypt and
 * decryptPassword read the algorithm name and key material from the user.client-encrypt.*
 * properties through AppUtil. Before the Spring context starts, those reads fall back to JVM
 * system properties. Any name other than AES or RSA ends in IllegalArgumentException.
 */
package com.lc.ibps.base.core.encrypt;

import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;
import cn.hutool.crypto.symmetric.AES;

import com.lc.ibps.base.core.util.AppUtil;

import java.nio.charset.StandardCharsets;

/**
 * 加解密：SHA-256 摘要，AES（CBC/PKCS5）与 RSA 的 Base64 密文，以及按 user.client-encrypt.* 配置的客户端解密。
 */
public final class EncryptUtil {

	private static final String AES_NAME = "AES";
	private static final String RSA_NAME = "RSA";
	private static final String SETTING = "user.client-encrypt.";

	private EncryptUtil() {
	}

	/** SHA-256 摘要，小写十六进制。 */
	public static String encryptSha256(String text) {
		return SecureUtil.sha256(text);
	}

	/** 按名称加密，结果为 Base64；AES 用 privateKey 作密钥、ivKey 作向量，RSA 用 publicKey。 */
	public static String encrypt(String encryptName, String text, String privateKey, String publicKey, String ivKey) {
		if (AES_NAME.equalsIgnoreCase(encryptName)) {
			// Key and IV strings are used as their UTF-8 bytes. AES needs the key to be 16, 24 or
			// 32 bytes and the CBC IV to be 16 bytes, or the cipher setup rejects them.
			return aes(privateKey, ivKey).encryptBase64(text, StandardCharsets.UTF_8);
		}
		if (RSA_NAME.equalsIgnoreCase(encryptName)) {
			// Only the public key is loaded, so this instance can encrypt but not decrypt.
			return new RSA(null, publicKey).encryptBase64(text, StandardCharsets.UTF_8, KeyType.PublicKey);
		}
		throw unsupported(encryptName);
	}

	/** encrypt 的逆运算；RSA 用 privateKey 解密。 */
	public static String decrypt(String encryptName, String text, String privateKey, String publicKey, String ivKey) {
		if (AES_NAME.equalsIgnoreCase(encryptName)) {
			// Decodes the Base64 ciphertext produced by encrypt and returns the plain text as
			// UTF-8.
			return aes(privateKey, ivKey).decryptStr(text, StandardCharsets.UTF_8);
		}
		if (RSA_NAME.equalsIgnoreCase(encryptName)) {
			return new RSA(privateKey, null).decryptStr(text, KeyType.PrivateKey, StandardCharsets.UTF_8);
		}
		throw unsupported(encryptName);
	}

	/** 用配置 user.client-encrypt.* 的客户端算法解密。 */
	public static String decrypt(String text) {
		// A missing encrypt-name property reaches decrypt as null and ends in the unsupported-name
		// exception. A missing AES key or iv fails in aes().
		return decrypt(AppUtil.getProperty(SETTING + "encrypt-name"), text,
				AppUtil.getProperty(SETTING + "private-key"),
				AppUtil.getProperty(SETTING + "public-key"),
				AppUtil.getProperty(SETTING + "iv-key"));
	}

	/** 客户端加密开启（user.client-encrypt.encrypt=true）时解密，否则原样返回。 */
	public static String decryptPassword(String text) {
		// Any value other than a case-insensitive "true", or no value at all, leaves the text
		// unchanged.
		if (Boolean.parseBoolean(AppUtil.getProperty(SETTING + "encrypt", "false"))) {
			return decrypt(text);
		}
		return text;
	}

	private static AES aes(String key, String iv) {
		// Rejects null early, so a missing key or iv gives a clear IllegalArgumentException rather
		// than a NullPointerException from getBytes.
		if (key == null || iv == null) {
			throw new IllegalArgumentException("AES needs a key and an iv");
		}
		return new AES(Mode.CBC, Padding.PKCS5Padding, key.getBytes(StandardCharsets.UTF_8), iv.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Returns the exception instead of throwing it, so callers write throw unsupported(...) and
	 * every branch visibly ends.
	 */
	private static IllegalArgumentException unsupported(String encryptName) {
		return new IllegalArgumentException("unsupported encrypt name: " + encryptName);
	}
}
