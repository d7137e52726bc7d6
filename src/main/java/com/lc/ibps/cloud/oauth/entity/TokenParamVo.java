/*
 * Pairs a type string with a list of token strings. tokens has no default value, so it stays null
 * until set, and callers must check it before iterating.
 */
package com.lc.ibps.cloud.oauth.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 令牌删除参数
 */
public class TokenParamVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private List<String> tokens;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<String> getTokens() {
		return tokens;
	}

	public void setTokens(List<String> tokens) {
		this.tokens = tokens;
	}
}
