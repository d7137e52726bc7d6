/*
 * Uniform response envelope: a state code defaulting to StateEnum.SUCCESS, a message, cause text,
 * a typed payload and an ordered map of extra variables. isSuccess compares the state with the
 * success code, so setting any other state marks the result as failed.
 */
package com.lc.ibps.cloud.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lc.ibps.api.base.constants.StateEnum;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 接口统一返回结果
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class APIResult<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private int state = StateEnum.SUCCESS.getCode();
	private String message;
	private String cause;
	private T data;
	/**
	 * Starts as an empty LinkedHashMap, so variables keep insertion order in JSON output.
	 */
	private Map<String, Object> variables = new LinkedHashMap<>();

	public boolean isSuccess() {
		return StateEnum.SUCCESS.getCode() == state;
	}

	public void addVariable(String key, Object value) {
		// Because setVariables(null) is allowed, the map is recreated lazily before the next add.
		if (variables == null) {
			variables = new LinkedHashMap<>();
		}
		variables.put(key, value);
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}
}
