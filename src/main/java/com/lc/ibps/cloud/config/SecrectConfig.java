/*
 * Holds the request secret injected from secret.request.value, which resolves to empty when the
 * property is missing. The value is fixed after construction.
 */
package com.lc.ibps.cloud.config;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 受信任服务器以密码发送的请求密钥
 */
@Component
public class SecrectConfig {

	private final String requestSecretValue;

	public SecrectConfig(@Value("${secret.request.value:}") String requestSecretValue) {
		// 未配置时使用启动时生成的随机值，任何已知值都无法通过
		if (requestSecretValue == null || requestSecretValue.trim().isEmpty()) {
			this.requestSecretValue = UUID.randomUUID().toString();
		} else {
			// A non-blank configured value is kept exactly as given, surrounding whitespace
			// included.
			this.requestSecretValue = requestSecretValue;
		}
	}

	public String getRequestSecretValue() {
		return requestSecretValue;
	}
}
