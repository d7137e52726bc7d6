package com.lc.ibps.cloud.oauth.server.provider;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.register.persistence.entity.RegDataPo;
import com.lc.ibps.register.vo.ChangePasswdVo;
import com.lc.ibps.register.vo.ResetPasswordVo;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 注册接口：注册、修改与重置密码、发送短信和邮件验证码
 */
@RequestMapping("/register")
@ResponseBody
public interface IRegService {

	/**
	 * 系统变量：是否注册模式、是否租户模式、客户端加密配置
	 */
	@GetMapping("/system-info")
	APIResult<Map<String, Object>> systemInfo();

	/**
	 * 是否注册模式
	 */
	@GetMapping("/open")
	APIResult<Boolean> open();

	/**
	 * 是否租户模式
	 */
	@GetMapping("/open-tenant")
	APIResult<Boolean> openTenant();

	/**
	 * 获取手机号的注册信息
	 */
	@GetMapping("/get")
	APIResult<RegDataPo> get(String mobile);

	/**
	 * 修改注册用户的密码
	 */
	@PostMapping("/password/change")
	APIResult<Void> changePassword(ChangePasswdVo changePasswdVo);

	/**
	 * 注册
	 */
	@PostMapping("/save")
	APIResult<Void> register(RegDataPo regDataPo);

	/**
	 * 重置注册用户的密码
	 */
	@PostMapping("/password/reset")
	APIResult<Void> resetPasswd(RegDataPo regDataPo);

	/**
	 * 忘记密码：用手机或邮箱验证码重置密码
	 */
	@PostMapping("/password/forget")
	APIResult<Void> resetPasswd(ResetPasswordVo resetPasswordVo);

	/**
	 * 重置租户用户的密码
	 */
	@PostMapping("/password/reset-tenant")
	APIResult<Void> resetPasswdTenant(RegDataPo regDataPo);

	/**
	 * 发送注册（或重置密码）短信验证码
	 */
	@PostMapping("/sms/send")
	APIResult<Void> sendSms(String mobile, boolean forget);

	/**
	 * 发送短信或邮件验证码
	 */
	@PostMapping("/captcha/send")
	APIResult<Void> sendCaptcha(String mobile, String email, boolean forget);

	/**
	 * 发送登录短信验证码
	 */
	@PostMapping("/sms/login")
	APIResult<Void> sendLoginCaptcha(String mobile);

	/**
	 * 发送租户用户的注册（或重置密码）短信验证码
	 */
	@PostMapping("/sms/send-tenant")
	APIResult<Void> sendSmsTenant(String mobile, boolean forget);
}
