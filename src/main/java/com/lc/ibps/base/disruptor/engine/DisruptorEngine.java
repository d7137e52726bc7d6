/*
 * publishEvent only queues the model and returns at once. A single daemon worker then applies each
 * model's execution function to its input, in submission order. Tasks share that thread, so a slow
 * task delays every task queued after it.
 */
package com.lc.ibps.base.disruptor.engine;

import com.lc.ibps.base.disruptor.model.DisruptorModel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

/** 在单独的工作线程上依次执行异步任务，执行时带上发布者的日志上下文。 */
@Component
public class DisruptorEngine {

	private static final Logger logger = LoggerFactory.getLogger(DisruptorEngine.class);

	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "disruptor-engine");
		thread.setDaemon(true);
		return thread;
	});

	public <T> void publishEvent(DisruptorModel<T> model) {
		executor.execute(() -> run(model));
	}

	private <T> void run(DisruptorModel<T> model) {
		if (model.getContext() != null) {
			// Installs the publisher's captured map, so log lines from the task carry the
			// publisher's context.
			MDC.setContextMap(model.getContext());
		}
		try {
			model.getExecution().apply(model.getExecutionInput());
		} catch (Throwable e) {
			logger.error("disruptor execution failed:", e);
		} finally {
			// Clearing in finally stops one task's context from leaking into the next task on the
			// shared thread.
			MDC.clear();
		}
	}

	@PreDestroy
	public void shutdown() {
		// Stops new submissions; tasks already queued still run, but nothing waits for them.
		executor.shutdown();
	}
}
