// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.async;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Runs the adapter's tasks on a thread pool; a size of 0 or less gives a cached pool. */
public class AsyncWorker {
    private final ExecutorService executor;

    public AsyncWorker(int threadPoolSize) {
        executor = threadPoolSize > 0 ? Executors.newFixedThreadPool(threadPoolSize) : Executors.newCachedThreadPool();
    }

    public <T> Future<T> executeCallable(Callable<T> task) {
        return executor.submit(task);
    }

    public void shutdown() {
        executor.shutdown();
    }
}