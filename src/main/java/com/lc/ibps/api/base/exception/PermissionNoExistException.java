/*
 * Runtime exception for a missing client grant. Its state is always
 * StateEnum.NO_EXIST_PERMISSION's code, and the message comes from the caller.
 */
package com.lc.ibps.api.base.exception;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;

/** 客户端授权不存在异常。 */
public class PermissionNoExistException extends BaseException {

	private static final long serialVersionUID = 1L;

	public PermissionNoExistException(String message) {
		super(StateEnum.NO_EXIST_PERMISSION.getCode(), message);
	}
}
