/*
 * Mutable holder for one asynchronous job: a string map of context, the function to run and the
 * input to pass it.
 */
package com.lc.ibps.base.disruptor.model;

import java.util.Map;
import java.util.function.Function;

/** 异步任务：日志上下文、执行逻辑及其输入。 */
public class DisruptorModel<T> {

	private Map<String, String> context;
	/**
	 * The function returns Void, so it runs for its side effects and can only return null.
	 */
	private Function<T, Void> execution;
	private T executionInput;

	public Map<String, String> getContext() {
		return context;
	}

	public void setContext(Map<String, String> context) {
		this.context = context;
	}

	public Function<T, Void> getExecution() {
		return execution;
	}

	public void setExecution(Function<T, Void> execution) {
		this.execution = execution;
	}

	public T getExecutionInput() {
		return executionInput;
	}

	public void setExecutionInput(T executionInput) {
		this.executionInput = executionInput;
	}
}
