/*
 * Spring calls the @Value setter when it creates this component, copying register.enabled into the
 * static flag; code that reads REGISTER_ENABLED before that sees false.
 */
package com.lc.ibps.register.constants;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 注册模块常量，REGISTER_ENABLED 启动时取自设置 register.enabled（默认 false）
 */
@Component
public class RegDBConstants {

	public static boolean REGISTER_ENABLED = false;

	@Value("${register.enabled:false}")
	public void setRegisterEnabled(boolean registerEnabled) {
		REGISTER_ENABLED = registerEnabled;
	}
}
