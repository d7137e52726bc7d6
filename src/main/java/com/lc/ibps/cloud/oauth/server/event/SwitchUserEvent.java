/*
 * A Spring application event whose source is a SwitchUserModel. getModel casts the source back,
 * which is valid because the only constructor takes that type.
 */
package com.lc.ibps.cloud.oauth.server.event;

import org.springframework.context.ApplicationEvent;

/**
 * 切换用户事件，事件源为切换记录
 */
public class SwitchUserEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	public SwitchUserEvent(SwitchUserModel model) {
		super(model);
	}

	public SwitchUserModel getModel() {
		return (SwitchUserModel) getSource();
	}
}
