/*
 * Serves localized message lookups by passing each request straight to the international content
 * repository. One overload returns the messages for a key across all locales, and the other
 * returns the message for one locale and key. Swagger annotations describe both as HTTP operations
 * whose parameters are required request parameters.
 */
package com.lc.ibps.cloud.message.provider;

import com.lc.ibps.api.base.validation.LocaleMessage;
import com.lc.ibps.base.framework.validation.provider.IMessageSourceProvider;
import com.lc.ibps.common.international.repository.InternationalContentRepository;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 国际化资源接口
 *
 */
@Api(tags = "国际化资源", value = "国际化资源")
@Service
public class MessageSourceProvider implements IMessageSourceProvider {

	/**
	 * Set once by Spring through the setter below; both lookups depend on it.
	 */
	private InternationalContentRepository internationalContentRepository;

	@Autowired
	public void setInternationalContentRepository(InternationalContentRepository internationalContentRepository) {
		this.internationalContentRepository = internationalContentRepository;
	}

	@Override
	@ApiOperation(value = "获取code的所有国际化资源", notes = "传入国际化key")
	public List<LocaleMessage> getMessages(@ApiParam(name = "code", value = "国际化key", required = true) @RequestParam(name = "code", required = true) String code) {
		// Returns whatever list the repository builds for the key, with no filtering or defaulting
		// here.
		return internationalContentRepository.getMessages(code);
	}

	@Override
	@ApiOperation(value = "获取code的指定语言资源", notes = "传入语言编码、国际化key")
	public LocaleMessage getMessages(@ApiParam(name = "locale", value = "语言编码", required = true) @RequestParam(name = "locale", required = true) String locale,
	                                 @ApiParam(name = "code", value = "国际化key", required = true) @RequestParam(name = "code", required = true) String code) {
		// The locale is passed through unchanged, so any fallback for an unknown locale is left to
		// the repository.
		return internationalContentRepository.getMessages(locale, code);
	}

}
