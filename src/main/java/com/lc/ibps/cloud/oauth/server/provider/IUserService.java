package com.lc.ibps.cloud.oauth.server.provider;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.LoginVo;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 用户接口：登录状态、图形验证码、清除用户与令牌缓存
 */
@RequestMapping("/user")
@ResponseBody
public interface IUserService {

	/**
	 * 校验账号密码，返回登录状态（授权码和密码模式可用它代替账号密码）
	 */
	@PostMapping("/login")
	APIResult<String> login(LoginVo loginVo);

	/**
	 * 生成图形验证码，返回 PNG 的 data URL
	 */
	@GetMapping("/captcha")
	APIResult<String> captcha(String requestId);

	/**
	 * 清除用户的缓存
	 */
	@PostMapping("/cache/clean")
	APIResult<Void> cleanUserCache(String accessToken, String accessTokenNomal, String userId);

	/**
	 * 清除用户的全部令牌
	 */
	@PostMapping("/token/clean")
	APIResult<Void> cleanTokenCache(String accessToken, String accessTokenNomal, String userId);
}
