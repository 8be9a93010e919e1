/*
 * Lazily creates one shared fixed pool of five daemon threads, named ThreadPoolManager-1, -2 and
 * so on, and runs submitted tasks on it. Tasks beyond five wait in the pool's unbounded queue.
 */
package com.quanora.framework.basiclibrary.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 后台任务线程池（单例）
 */
public class ThreadPoolManager {

	private static final int POOL_SIZE = 5;

	private static ThreadPoolManager sInstance;

	private final ExecutorService mExecutor;

	private ThreadPoolManager() {
		final AtomicInteger count = new AtomicInteger();
		mExecutor = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "ThreadPoolManager-" + count.incrementAndGet());
				// Daemon threads do not keep the JVM alive, so queued tasks may not run when the
				// process exits.
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	/**
	 * synchronized keeps two first callers from each building a pool.
	 */
	public static synchronized ThreadPoolManager getInstance() {
		if (sInstance == null) {
			sInstance = new ThreadPoolManager();
		}
		return sInstance;
	}

	/**
	 * 在池中执行任务
	 */
	public void addTask(Runnable task) {
		mExecutor.execute(task);
	}
}
