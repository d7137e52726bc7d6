package com.lc.ibps.base.framework.validation.provider;

import com.lc.ibps.api.base.validation.LocaleMessage;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 国际化资源接口
 */
@RequestMapping("/message/source")
@ResponseBody
public interface IMessageSourceProvider {

	/**
	 * 获取国际化key在各语言的资源
	 */
	@GetMapping("/messages")
	List<LocaleMessage> getMessages(String code);

	/**
	 * 获取国际化key在指定语言的资源
	 */
	@GetMapping("/message")
	LocaleMessage getMessages(String locale, String code);
}
