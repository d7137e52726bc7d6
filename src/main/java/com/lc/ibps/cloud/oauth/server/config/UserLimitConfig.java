/*
 * Binds the user.limit.* login restrictions: locking after a number of wrong passwords, how
 * locking works and how long it lasts, and an account deny list checked by verifyNoLogin. Locking
 * is off by default. When it is switched on, the defaults describe a lock after 5 failures,
 * lasting 30 minutes in time mode.
 */
package com.lc.ibps.cloud.oauth.server.config;

import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.cloud.oauth.exception.LockedAccountException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 用户登录限制配置（user.limit.*）：密码错误锁定与禁止登录的账号
 */
@Component
@ConfigurationProperties("user.limit")
public class UserLimitConfig {

	/** 密码错误达到次数后是否锁定用户 */
	private boolean enabled = false;
	/** 锁定用户的密码错误次数 */
	private int retry = 5;
	/** 锁定方式：time 锁定 time 分钟，其他则锁定到手动解锁 */
	private String mode = "time";
	/** 锁定时长（分钟） */
	private int time = 30;
	/** 禁止登录的账号 */
	private List<String> noLogin = new ArrayList<>();

	/**
	 * 校验账号是否被禁止登录
	 *
	 * @param account 账号
	 * @throws LockedAccountException 账号在禁止登录列表中
	 */
	public void verifyNoLogin(String account) {
		// Matching uses List.contains, so it is exact and case-sensitive: with noLogin set to
		// [admin], Admin passes and admin throws. A null list or a null account never throws.
		if (noLogin != null && account != null && noLogin.contains(account)) {
			throw new LockedAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.locked"));
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getRetry() {
		return retry;
	}

	public void setRetry(int retry) {
		this.retry = retry;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public List<String> getNoLogin() {
		return noLogin;
	}

	public void setNoLogin(List<String> noLogin) {
		this.noLogin = noLogin;
	}
}
