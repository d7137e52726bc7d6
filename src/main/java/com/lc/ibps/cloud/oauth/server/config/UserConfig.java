/*
 * Binds the user.* properties into two nested groups, client-side password encryption and image
 * captcha, and offers encryptPassword to turn a password from the client into the hash kept in the
 * database plus its plain text. Both groups start as fresh instances with their defaults, so the
 * getters return null only if a setter was handed null.
 */
package com.lc.ibps.cloud.oauth.server.config;

import com.lc.ibps.base.core.encrypt.EncryptUtil;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

/**
 * 用户登录配置（user.*）：客户端加密与图形验证码
 */
@Component
@ConfigurationProperties("user")
public class UserConfig {

	/**
	 * Created eagerly so property binding fills these instances and callers get the defaults when
	 * nothing is configured.
	 */
	private ClientEncrypt clientEncrypt = new ClientEncrypt();
	private Captcha captcha = new Captcha();

	/**
	 * 解密客户端传来的密码
	 *
	 * @param password 客户端传来的密码（可能已加密）
	 * @return first：SHA-256后的密码（与库中存储的一致），second：明文密码
	 */
	public Pair<String, String> encryptPassword(String password) {
		// Hashing happens after decryption, so first is the SHA-256 of the original text and not
		// of the encrypted form the client sent.
		String origin = EncryptUtil.decryptPassword(password);
		return Pair.of(EncryptUtil.encryptSha256(origin), origin);
	}

	public ClientEncrypt getClientEncrypt() {
		return clientEncrypt;
	}

	public void setClientEncrypt(ClientEncrypt clientEncrypt) {
		this.clientEncrypt = clientEncrypt;
	}

	public Captcha getCaptcha() {
		return captcha;
	}

	public void setCaptcha(Captcha captcha) {
		this.captcha = captcha;
	}

	/**
	 * 客户端加密配置（user.client-encrypt.*），会通过注册接口的系统变量返回给前端
	 */
	public static class ClientEncrypt {

		/**
		 * Defaults to false; encryptPassword does not read this flag and decrypts whatever it is
		 * given.
		 */
		private boolean encrypt = false;
		private String encryptName;
		private String ivKey;
		private String privateKey;
		private String publicKey;

		public boolean isEncrypt() {
			return encrypt;
		}

		public void setEncrypt(boolean encrypt) {
			this.encrypt = encrypt;
		}

		public String getEncryptName() {
			return encryptName;
		}

		public void setEncryptName(String encryptName) {
			this.encryptName = encryptName;
		}

		public String getIvKey() {
			return ivKey;
		}

		public void setIvKey(String ivKey) {
			this.ivKey = ivKey;
		}

		public String getPrivateKey() {
			return privateKey;
		}

		public void setPrivateKey(String privateKey) {
			this.privateKey = privateKey;
		}

		public String getPublicKey() {
			return publicKey;
		}

		public void setPublicKey(String publicKey) {
			this.publicKey = publicKey;
		}
	}

	/**
	 * 图形验证码配置（user.captcha.*）
	 */
	public static class Captcha {

		/** 是否总是要求图形验证码 */
		private boolean enabled = false;
		/** 密码错误达到次数后是否强制要求图形验证码 */
		private boolean forceEnabled = false;
		/** 需要图形验证码的密码错误次数 */
		private int retry = 3;
		/** 登录成功后是否重置密码错误次数 */
		private boolean afterSuccessResetRetry = true;

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isForceEnabled() {
			return forceEnabled;
		}

		public void setForceEnabled(boolean forceEnabled) {
			this.forceEnabled = forceEnabled;
		}

		public int getRetry() {
			return retry;
		}

		public void setRetry(int retry) {
			this.retry = retry;
		}

		/**
		 * Default true: a successful login clears the error count, so the retry threshold is
		 * counted again from zero for the next failures.
		 */
		public boolean isAfterSuccessResetRetry() {
			return afterSuccessResetRetry;
		}

		public void setAfterSuccessResetRetry(boolean afterSuccessResetRetry) {
			this.afterSuccessResetRetry = afterSuccessResetRetry;
		}
	}
}
