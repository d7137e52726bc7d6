package com.lc.ibps.cloud.oauth.server.provider;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.AuthorizeCheckVo;
import com.lc.ibps.cloud.oauth.entity.AuthorizeVo;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 授权接口：授权码、第三方平台授权
 */
@RequestMapping("/authorize")
@ResponseBody
public interface IAuthorizeService {

	/**
	 * 用登录状态申请授权码
	 */
	@PostMapping("/apply")
	APIResult<String> authorize(AuthorizeVo authorizeVo);

	/**
	 * 第三方平台申请校验码
	 */
	@GetMapping("/apply3rd")
	APIResult<String> apply3rd(String referer, String client_id, String redirect_uri);

	/**
	 * 第三方平台用校验码和账号密码申请登录状态
	 */
	@PostMapping("/login-state3rd")
	APIResult<String> loginStateApply3rd(AuthorizeCheckVo authorizeCheckVo);
}
