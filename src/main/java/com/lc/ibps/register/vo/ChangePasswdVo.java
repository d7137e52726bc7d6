/*
 * Serializable request for changing the password of one or more users: their ids, the current
 * password, and the new password entered twice.
 */
package com.lc.ibps.register.vo;

import java.io.Serializable;

/**
 * 修改密码请求
 */
public class ChangePasswdVo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * An array, so one request can name several users; null and empty arrays are not rejected
	 * here.
	 */
	private String[] userIds;
	private String primitivePassword;
	private String newPassword;
	/**
	 * Meant to equal newPassword; nothing in this class compares the two.
	 */
	private String repeatPassword;

	public String[] getUserIds() {
		return userIds;
	}

	public void setUserIds(String[] userIds) {
		this.userIds = userIds;
	}

	public String getPrimitivePassword() {
		return primitivePassword;
	}

	public void setPrimitivePassword(String primitivePassword) {
		this.primitivePassword = primitivePassword;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public String getRepeatPassword() {
		return repeatPassword;
	}

	public void setRepeatPassword(String repeatPassword) {
		this.repeatPassword = repeatPassword;
	}
}
