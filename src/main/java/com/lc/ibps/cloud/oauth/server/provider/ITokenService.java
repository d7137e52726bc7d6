package com.lc.ibps.cloud.oauth.server.provider;

import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.AccessTokenVo;
import com.lc.ibps.cloud.oauth.entity.SwitchVo;
import com.lc.ibps.cloud.oauth.entity.TokenEntity;
import com.lc.ibps.cloud.oauth.entity.TokenParamVo;
import com.lc.ibps.cloud.oauth.entity.TokenVo;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 令牌接口：申请、切换用户、校验、查询和删除令牌
 */
@RequestMapping("/token")
@ResponseBody
public interface ITokenService {

	/**
	 * 申请访问令牌（授权码、密码、客户端、刷新令牌模式）
	 */
	@PostMapping("/access")
	APIResult<TokenEntity> accessToken(AccessTokenVo accessTokenVo, String singleTag);

	/**
	 * 管理员切换为其他用户
	 */
	@PostMapping("/switch")
	APIResult<TokenEntity> switchUser(SwitchVo switchVo, String singleTag);

	/**
	 * 退出切换用户，回到原用户
	 */
	@PostMapping("/switch/exit")
	APIResult<TokenEntity> exitSwitchUser(SwitchVo switchVo, String singleTag);

	/**
	 * 校验访问令牌
	 */
	@GetMapping("/verify")
	APIResult<String> verify(String accessToken);

	/**
	 * 校验访问令牌，可返回用户上下文
	 */
	@GetMapping("/verify/context")
	APIResult<String> verify(String accessToken, boolean needContext, boolean lightContext, String tenantId);

	/**
	 * 分页查询令牌
	 */
	@PostMapping("/query")
	APIResult<APIPageList<TokenVo>> query(String accessToken, String accessTokenNomal, APIRequest request);

	/**
	 * 删除令牌
	 */
	@PostMapping("/remove")
	APIResult<Void> remove(String accessToken, String accessTokenNomal, TokenParamVo tokenParamVo);
}
