/*
 * Sends a Mail as a plain text message through the JavaMailSender bean, after splitting its
 * comma-separated receiver list.
 */
package com.lc.ibps.components.mail;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.components.mail.model.Mail;

import java.util.Arrays;

import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;

/** 通过 Spring 的 JavaMailSender（spring.mail.*）发送纯文本邮件。 */
public final class EmailUtil {

	private EmailUtil() {
	}

	public static void sendEmail(Mail mail) {
		// Splits on commas, trims, and drops blanks, so "a, ,b" gives two receivers.
		String[] receivers = Arrays.stream(StringUtil.build(mail.getReceiverAddresses()).split(","))
				.map(String::trim).filter(StringUtil::isNotBlank).toArray(String[]::new);
		if (receivers.length == 0) {
			// Fails before the sender bean is looked up when no usable address remains.
			throw new IllegalArgumentException("mail has no receiver");
		}
		SimpleMailMessage message = new SimpleMailMessage();
		// From is set only when a sender is given.
		if (StringUtil.isNotBlank(mail.getSenderAddress())) {
			message.setFrom(mail.getSenderAddress());
		}
		message.setTo(receivers);
		message.setSubject(mail.getSubject());
		message.setText(mail.getContent());
		AppUtil.getBean(JavaMailSender.class).send(message);
	}
}
