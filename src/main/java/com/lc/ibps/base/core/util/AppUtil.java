/*
 * Keeps the Spring application context in a static field when Spring injects it, so static code
 * can fetch beans by type.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 应用上下文工具
 */
@Component
public class AppUtil implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		AppUtil.context = applicationContext;
	}

	/**
	 * The context is null until Spring has called setApplicationContext.
	 */
	public static <T> T getBean(Class<T> clazz) {
		return context.getBean(clazz);
	}
}
