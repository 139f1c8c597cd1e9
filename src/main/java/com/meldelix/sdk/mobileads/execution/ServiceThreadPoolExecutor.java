/*
 * Creates one process-wide cached thread pool at class initialization and exposes it only as an
 * Executor, so callers can submit work but cannot shut it down.
 */
package com.meldelix.sdk.mobileads.execution;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the shared background thread pool that runs the SDK's network calls and storage work.
 */
public class ServiceThreadPoolExecutor {

    /**
     * Numbers threads 1, 2, 3 across the process for their names.
     */
    private static final AtomicInteger sThreadCount = new AtomicInteger();

    /**
     * A cached pool reuses idle threads and starts new ones as needed.
     */
    private static final ExecutorService sSharedThreadPool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ServiceThreadPool-" + sThreadCount.incrementAndGet());
            // Daemon threads do not keep the process alive on their own.
            thread.setDaemon(true);
            return thread;
        }
    });

    public static Executor getSharedThreadPool() {
        return sSharedThreadPool;
    }
}
