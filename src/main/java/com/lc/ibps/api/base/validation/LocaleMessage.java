/*
 * Mutable holder that pairs an i18n key with a locale and the key's text in that locale. The
 * no-argument constructor with setters suits binding frameworks, and the three-argument
 * constructor fills all fields at once.
 */
package com.lc.ibps.api.base.validation;

/** 某个国际化 key 在某个语言下的文本。 */
public class LocaleMessage {

	private String code;
	private String locale;
	private String message;

	public LocaleMessage() {
	}

	public LocaleMessage(String code, String locale, String message) {
		this.code = code;
		this.locale = locale;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
