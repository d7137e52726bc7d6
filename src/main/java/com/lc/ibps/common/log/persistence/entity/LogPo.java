/*
 * A plain serializable record of one operation log row. LogUtils fills it and inserts each field
 * into the IBPS_LOG column of matching name.
 */
package com.lc.ibps.common.log.persistence.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 操作日志（IBPS_LOG）
 */
public class LogPo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Left blank by LogUtils.Builder; saveLog assigns a generated id when it is blank.
	 */
	private String id;
	private String type;
	private String op;
	/**
	 * Filled from RequestUtil.getIpAddr, so it can be "unknown".
	 */
	private String ip;
	private String uri;
	/**
	 * Spelled as it stands to match the CREATEOR_ column.
	 */
	private String createor;
	/**
	 * Text produced by ExceptionUtil.analysisCause, or null when no throwable was given.
	 */
	private String cause;
	/**
	 * Set to the current time at save when still null.
	 */
	private Date createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getCreateor() {
		return createor;
	}

	public void setCreateor(String createor) {
		this.createor = createor;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
