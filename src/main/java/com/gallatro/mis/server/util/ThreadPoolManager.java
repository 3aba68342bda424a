/*
 * All callers share one eagerly created pool through getInstance. Tasks submitted from anywhere
 * run on that pool until shutdown.
 */
package com.gallatro.mis.server.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton that wraps one fixed pool of 512 worker threads.
 */
public class ThreadPoolManager {

	private final int DEFAULT_THREAD_NUMBER = 512;

	/**
	 * Executors.newFixedThreadPool uses an unbounded queue, so tasks beyond the busy threads wait
	 * there instead of being rejected.
	 */
	private final ExecutorService threadPool = Executors.newFixedThreadPool(DEFAULT_THREAD_NUMBER);

	private ThreadPoolManager() {}

	private static final ThreadPoolManager Instance = new ThreadPoolManager();

	public static ThreadPoolManager getInstance() {
		return Instance;
	}

	public void execute(Runnable runnable) {
		threadPool.execute(runnable);
	}

	/**
	 * The Thread is used only as a Runnable. Its run method executes on a pool thread, and the
	 * Thread object itself is never started.
	 */
	public void addTask(Thread thread) {
		threadPool.execute(thread);
	}

	/**
	 * After this call the pool accepts no new tasks and rejects later execute calls, but tasks
	 * already queued still run.
	 */
	public void shutdown() {
		threadPool.shutdown();
	}

	@Deprecated
	public void shutdownNow() {
		threadPool.shutdownNow();
	}
}
