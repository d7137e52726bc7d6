/*
 * Turns a registration record into a PartyUserPo. InnerContextUtil.getByAccount calls it when no
 * platform user matches, and because the mobile number becomes the account, the returned user's
 * account equals the mobile that was looked up.
 */
package com.lc.ibps.cloud.oauth.helper;

import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.register.persistence.entity.RegDataPo;

/**
 * 注册资料转为用户
 */
public class RegDataToUser {

	private RegDataToUser() {
	}

	/**
	 * 注册资料转为用户：账号为手机号，密码为已存储的摘要
	 */
	public static PartyUserPo toUser(RegDataPo regDataPo) {
		// A null record gives a null user, so callers can pass a lookup result straight through.
		if (regDataPo == null) {
			return null;
		}
		PartyUserPo user = new PartyUserPo();
		user.setId(regDataPo.getId());
		user.setAccount(regDataPo.getMobile());
		user.setPassword(regDataPo.getPassWd());
		user.setMobile(regDataPo.getMobile());
		user.setEmail(regDataPo.getEmail());
		user.setFullname(regDataPo.getName());
		user.setCreateTime(regDataPo.getCreateTime());
		return user;
	}
}
