package com.lanvebex.thbbuilderclient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Runs each job on a free thread of at most poolsize; a caller waits while all of them are busy, so
 * that the jobs still waiting keep their order in the caller's queue.
 */
public class CustomDynamicThreadPool {

	private final Semaphore freeThreads;
	/**
	 * The cached pool creates threads as needed; the semaphore, not the executor, caps how many
	 * jobs run at once.
	 */
	private final ExecutorService threads = Executors.newCachedThreadPool();

	public CustomDynamicThreadPool(int poolsize) {
		freeThreads = new Semaphore(poolsize);
	}

	public void executeCallable(Runnable job) throws InterruptedException {
		// Blocks the caller until a slot is free, so waiting jobs stay in the caller's priority
		// queue rather than in the executor.
		freeThreads.acquire();
		threads.execute(() -> {
			try {
				job.run();
			} finally {
				// Released even when the job throws, so a failing job never keeps a slot.
				freeThreads.release();
			}
		});
	}
}
