package com.lc.ibps.base.core.util;

import cn.hutool.core.thread.NamedThreadFactory;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * 定时任务工具
 */
public class ScheduledUtil {

	/**
	 * Creates a pool of daemon threads named after threadName and runs execution every period
	 * after initialDelay.
	 */
	public static ScheduledThreadPoolExecutor createAndRunningScheduledThreadPoolExecutor(int corePoolSize,
			String threadName, long initialDelay, long period, TimeUnit unit, Function<Void, Void> execution) {
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(corePoolSize,
				new NamedThreadFactory(threadName + "-", true));
		executor.scheduleAtFixedRate(() -> execution.apply(null), initialDelay, period, unit);
		return executor;
	}
}
