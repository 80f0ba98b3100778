/*
 * Runs each Runnable on a shared cached pool, which adds a thread when none is idle, so tasks
 * never wait.
 */
package com.nd.dianjin.other;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * 在后台线程中执行任务
 */
public class TaskDispatcher {

	private static final ExecutorService executor = Executors.newCachedThreadPool();

	public static void submit(Runnable task) {
		executor.execute(task);
	}
}
