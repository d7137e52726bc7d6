/*
 * Serializable request holder for a password reset, with no logic of its own: nothing here checks
 * that mobile or email is set or that validCode matches, so those checks rest with the code that
 * reads it.
 */
package com.lc.ibps.register.vo;

import java.io.Serializable;

/**
 * 忘记密码后的重置请求（手机或邮箱验证码）
 */
public class ResetPasswordVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mobile;
	private String email;
	private String validCode;
	private String passWd;

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getValidCode() {
		return validCode;
	}

	public void setValidCode(String validCode) {
		this.validCode = validCode;
	}

	public String getPassWd() {
		return passWd;
	}

	public void setPassWd(String passWd) {
		this.passWd = passWd;
	}
}
