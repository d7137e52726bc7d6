/*
 * Holds the data for one plain text email as EmailUtil reads it.
 */
package com.lc.ibps.components.mail.model;

/** 一封邮件：发件人、收件人（逗号分隔）、主题、正文。 */
public class Mail {

	/**
	 * Optional; EmailUtil sets From only when this is not blank.
	 */
	private String senderAddress;
	/**
	 * One string of addresses separated by commas; EmailUtil splits it, trims each part and drops
	 * blanks.
	 */
	private String receiverAddresses;
	private String subject;
	private String content;

	public String getSenderAddress() {
		return senderAddress;
	}

	public void setSenderAddress(String senderAddress) {
		this.senderAddress = senderAddress;
	}

	public String getReceiverAddresses() {
		return receiverAddresses;
	}

	public void setReceiverAddresses(String receiverAddresses) {
		this.receiverAddresses = receiverAddresses;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
