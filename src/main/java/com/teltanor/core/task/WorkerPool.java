package com.teltanor.core.task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Provides a fixed set of worker threads that accept tasks. The tasks are queued up,
 * and the threads run until they are interrupted.
 * </p>
 */
public final class WorkerPool {
	/**
	 * <p>
	 * Number of worker threads in the pool.
	 * </p>
	 */
	private static int threadCount = 5;
	
	/**
	 * Creation and shutdown are unsynchronized; nothing here guards against concurrent calls.
	 */
	private static WorkerPool instance = null;
	
	private List<Thread> threads = new ArrayList<>();
	
	private Set<Long> threadIds = new HashSet<>();
	
	private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
	
	private WorkerPool() {
		for (int i = 0; i < threadCount; i++) {
			Thread t = new Thread() {
				@Override
				public final void run() {
					try {
						while (true) {
							// The timed poll just loops again on timeout; only an interrupt ends
							// the thread.
							Runnable active = queue.poll(60, TimeUnit.SECONDS);
							
							if (active != null) {
								// A runtime exception thrown by a task is reported and the worker
								// keeps running.
								try {
									active.run();
								} catch (RuntimeException e) {
									e.printStackTrace();
								}
							}
						}
					} catch (InterruptedException e) {
						return;
					}
				}
			};
			
			threads.add(t);
			// Worker ids let execute() see when a task is submitted from inside the pool.
			threadIds.add(t.getId());
			t.start();
		}
	}
		
	/**
	 * <p>
	 * Interrupts all threads if already running, causing a InterruptedException to be thrown and therefore the thread
	 * execution will end.
	 * </p>
	 */
	public static void shutdown() {
		if (instance != null) {
			WorkerPool pool = instance;
			
			for (int i = 0; i < pool.threads.size(); i++) {
				pool.threads.get(i).interrupt();
			}
			
			pool.threads.clear();
			pool.threadIds.clear();
			// Queued tasks that have not started are discarded.
			instance.queue.clear();
			instance = null;
		}
	}
	
	/**
	 * <p>
	 * Queues a task to be run by the pool. The first call starts the worker threads.
	 * </p>
	 * @param r The task to run.
	 */
	public static void execute(final Runnable r) {
		if (instance == null) {
			instance = new WorkerPool();
		}
		
		// Tasks submitted from a worker thread run directly on that thread.
		
		if (instance.threadIds.contains(Thread.currentThread().getId())) {
			// Running inline stops a worker from waiting on work queued behind itself, but the
			// caller blocks until it finishes.
			r.run();
		}
		else {				
			try {
				// If interrupted while queueing, the task is dropped without notice.
				instance.queue.put(r);
			} catch (InterruptedException e) {
			}
		}
	}
}
