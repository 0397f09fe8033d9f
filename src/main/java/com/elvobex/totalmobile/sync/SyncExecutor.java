/*
 * Provides one shared thread pool for sync tasks, sized from the processor count, with numbered
 * thread names.
 */
package com.elvobex.totalmobile.sync;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SyncExecutor
{
	private static final int cpuCount = Runtime.getRuntime().availableProcessors();
	private static final int corePoolSize = cpuCount + 2;
	/**
	 * With 4 processors there are 6 core threads and up to 10 threads in all. Threads above the
	 * core count are only added once the 128-slot queue is full, and they exit after 1 second
	 * idle. When the queue is full and all 10 threads are busy, a new task is rejected.
	 */
	private static final int maxPoolSize = cpuCount * 2 + 2;
	private static final ThreadFactory threadFactory = new ThreadFactory()
    {
		 private final AtomicInteger threadNumber = new AtomicInteger(1);
		 
	     public Thread newThread(Runnable r)
	     {
	         return new Thread(r, "SyncAsyncTask #" + threadNumber.getAndIncrement());
	     }
	};
	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(128);
	
    public static final Executor executor = new ThreadPoolExecutor(corePoolSize,
                                                                   maxPoolSize,
                                                                   1, TimeUnit.SECONDS,
                                                                   workQueue,
                                                                   threadFactory);
}
