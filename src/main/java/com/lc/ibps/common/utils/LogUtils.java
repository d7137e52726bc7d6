/*
 * Builds operation log records and writes them to IBPS_LOG. A caller creates a Builder, fills
 * request, type, op, creator and cause, calls build, and passes the record to saveLog. saveLog
 * fills a missing id and creation time and then inserts one row.
 */
package com.lc.ibps.common.utils;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.common.log.persistence.entity.LogPo;

/**
 * 操作日志的构造与保存
 */
public final class LogUtils {

	private LogUtils() {
	}

	/**
	 * Each call returns a new builder with its own empty record.
	 */
	public static Builder create() {
		return new Builder();
	}

	/**
	 * 保存日志（补全 id 与创建时间）
	 */
	public static void saveLog(LogPo po) {
		// A caller-supplied id or time is kept; only blank or null values are filled.
		if (StringUtil.isBlank(po.getId())) {
			po.setId(UniqueIdUtil.getId());
		}
		if (po.getCreateTime() == null) {
			po.setCreateTime(new Date());
		}
		// The JdbcTemplate is looked up from the application context on each call. The argument
		// order must match the column list.
		AppUtil.getBean(JdbcTemplate.class).update("INSERT INTO IBPS_LOG (ID_, TYPE_, OP_, IP_, URI_, CREATEOR_, CAUSE_, CREATE_TIME_) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				po.getId(), po.getType(), po.getOp(), po.getIp(), po.getUri(), po.getCreateor(), po.getCause(), po.getCreateTime());
	}

	/**
	 * 日志构造器
	 */
	public static final class Builder {

		/**
		 * build returns this same object rather than a copy, so setters called on the builder
		 * after build still change the returned record.
		 */
		private final LogPo po = new LogPo();

		private Builder() {
		}

		public Builder request(HttpServletRequest request) {
			// A null request leaves IP and URI unset instead of failing.
			if (request != null) {
				po.setIp(RequestUtil.getIpAddr(request));
				po.setUri(request.getRequestURI());
			}
			return this;
		}

		public Builder type(String type) {
			po.setType(type);
			return this;
		}

		public Builder op(String op) {
			po.setOp(op);
			return this;
		}

		public Builder createor(String createor) {
			po.setCreateor(createor);
			return this;
		}

		/**
		 * A null throwable leaves any cause already set untouched.
		 */
		public Builder thr(Throwable e) {
			if (e != null) {
				po.setCause(ExceptionUtil.analysisCause(e));
			}
			return this;
		}

		public LogPo build() {
			return po;
		}
	}
}
