/*
 * Handles each SwitchUserEvent by writing an info line and saving a log record of type switchUser,
 * in which op is the target username and the creator is the switching account.
 */
package com.lc.ibps.cloud.oauth.server.event;

import com.lc.ibps.base.web.context.RequestContext;
import com.lc.ibps.common.log.persistence.entity.LogPo;
import com.lc.ibps.common.utils.LogUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * 切换用户事件监听：把每次切换记入日志表（类型 switchUser）
 */
@Component
public class SwitchUserListener {

	private static final Logger logger = LoggerFactory.getLogger(SwitchUserListener.class);

	@EventListener
	public void onSwitchUser(SwitchUserEvent event) {
		SwitchUserModel model = event.getModel();
		if (logger.isInfoEnabled()) {
			logger.info("user {}({}) switched to {} in tenant {}.", model.getAccount(), model.getFullname(), model.getUsername(), model.getTenantId());
		}
		// Unless the listener is made asynchronous, it runs in the publishing thread, so the
		// current HTTP request is still available to attach to the record.
		LogPo logPo = LogUtils.create().request(RequestContext.getHttpServletRequest()).type("switchUser")
				.op(model.getUsername()).createor(model.getAccount()).build();
		LogUtils.saveLog(logPo);
	}
}
