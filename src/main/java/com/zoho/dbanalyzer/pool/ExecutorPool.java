package com.zoho.dbanalyzer.pool;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * A pool of workers that run submitted tasks.
 */
public interface ExecutorPool<T> {

    int getSize();

    Future<T> submitTaskForWorker(Callable<T> callable);

    void waitForTaskCompletion() throws Exception;

    void shutdownWorkerPool(boolean forcibly) throws Exception;
}
