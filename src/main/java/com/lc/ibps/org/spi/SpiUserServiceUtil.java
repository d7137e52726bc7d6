/*
 * Finds the first SpiUserService registered under META-INF/services, using the interface's own
 * class loader.
 */
package com.lc.ibps.org.spi;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * 加载 SpiUserService 的实现（META-INF/services 中登记的第一个）
 */
public final class SpiUserServiceUtil {

	private SpiUserServiceUtil() {
	}

	public static SpiUserService load() {
		// A new ServiceLoader is built on each call, so each load() creates a fresh implementation
		// object and nothing is cached.
		Iterator<SpiUserService> iterator = ServiceLoader.load(SpiUserService.class, SpiUserService.class.getClassLoader()).iterator();
		if (!iterator.hasNext()) {
			throw new IllegalStateException("No implementation of " + SpiUserService.class.getName() + " is registered.");
		}
		return iterator.next();
	}
}
