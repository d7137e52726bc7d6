/*
 * Starts the Spring Boot authentication service. Component scanning and configuration-property
 * scanning both cover every package under com.lc.ibps, so beans and @ConfigurationProperties
 * classes outside this application's own package are registered too.
 */
package com.lc.ibps.cloud.oauth.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;

/**
 * 认证服务启动类，扫描 com.lc.ibps 下的全部组件
 */
@SpringBootApplication(scanBasePackages = "com.lc.ibps")
@ConfigurationPropertiesScan("com.lc.ibps")
public class OauthServerApplication {

	public static void main(String[] args) {
		SpringApplication.run(OauthServerApplication.class, args);
	}
}
