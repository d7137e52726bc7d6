/*
 * Keeps the Spring ApplicationContext in a static field once Spring hands it over, so static code
 * can look up beans, read properties and publish events. Before that point, property reads fall
 * back to JVM system properties. Bean lookup and event publishing throw IllegalStateException
 * until the context is set.
 */
package com.lc.ibps.base.core.util;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Spring 上下文的静态入口：取 bean、读配置、发布事件。
 * <p>
 * 作为 BeanFactoryPostProcessor 注册，以便在其它 bean 创建之前就拿到上下文。
 */
@Component
public class AppUtil implements ApplicationContextAware, BeanFactoryPostProcessor {

	/**
	 * Volatile, so a context set on the startup thread is visible to request and worker threads
	 * without locking.
	 */
	private static volatile ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
		// 不修改 bean 定义：实现此接口只为让本类最先实例化
	}

	/** 当前上下文，尚未启动时为 null。 */
	public static ApplicationContext getApplicationContext() {
		return context;
	}

	public static <T> T getBean(Class<T> type) {
		return requireContext().getBean(type);
	}

	/** 配置项的值；上下文尚未启动时读 JVM 系统属性。 */
	public static String getProperty(String key) {
		// Copies the field to a local, so the null check and the use see the same reference.
		ApplicationContext ctx = context;
		if (ctx == null) {
			return System.getProperty(key);
		}
		return ctx.getEnvironment().getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		// A property set to an empty string is returned as is; only an absent key takes the
		// default.
		return value == null ? defaultValue : value;
	}

	public static void publishEvent(Object event) {
		requireContext().publishEvent(event);
	}

	private static ApplicationContext requireContext() {
		ApplicationContext ctx = context;
		if (ctx == null) {
			throw new IllegalStateException("Spring application context is not ready");
		}
		return ctx;
	}
}
