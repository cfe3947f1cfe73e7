/*
 * Wraps an ExecutorService so that Boolean-returning tasks can be submitted, tracked and then
 * waited on as one batch. Each submitted Future is kept in a shared list, and
 * waitForTaskCompletion polls that list until every task is done, failing if the pool was shut
 * down meanwhile. Shutdown is either graceful, which blocks until the workers terminate, or
 * immediate through shutdownNow; close only requests a graceful shutdown and does not wait.
 */
package com.zoho.dbanalyzer.pool;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Logger;

public class DataExecutorPool implements ExecutorPool<Boolean>,AutoCloseable{

    private ExecutorService workerPool = null;

    /**
     * Stays 0 when the no-arg constructor builds an unbounded cached pool.
     */
    private int size;

    /**
     * Copy-on-write so that the completion check can stream the list while other threads add
     * futures; entries are never removed, so the list grows for the pool's lifetime.
     */
    private final List<Future<Boolean>> submittedTasks = new CopyOnWriteArrayList<>();

    private static final Logger LOGGER = Logger.getLogger(DataExecutorPool.class.getName());

    public DataExecutorPool(){

        workerPool = Executors.newCachedThreadPool();
    }

    public DataExecutorPool(int size){

        workerPool = Executors.newFixedThreadPool(size);

        this.size = size;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public Future<Boolean> submitTaskForWorker(Callable<Boolean> callable) {
        Future<Boolean> task = workerPool.submit(callable);
        submittedTasks.add(task);
        return task;
    }

    @Override
    public void waitForTaskCompletion() throws Exception {

        // The cast holds because both factory methods used here return a ThreadPoolExecutor. Polls
        // every 100 ms until every submitted task is done, so a task still queued is waited for.
        while ( submittedTasks.stream().anyMatch(task -> !task.isDone()) ){

            // After a forced shutdown, cancelled or never-started tasks may never finish, so
            // throwing here ends the wait instead of looping forever.
            if(workerPool.isShutdown()) {
                throw new InterruptedException("Runner pool execution terminated forcibly...");
            }
            LOGGER.info("Total no of active workers ::: " + ( (ThreadPoolExecutor) workerPool).getActiveCount());
            Thread.sleep(100);
        }
        // Checked again after the loop so that a shutdown racing with the last task is still
        // reported as a failure.
        if(workerPool.isShutdown()) {
            throw new InterruptedException("Runner pool execution terminated forcibly...");
        }
    }

    @Override
    public void shutdownWorkerPool(boolean forcibly) throws Exception {

        if(!forcibly) {
            workerPool.shutdown();

            // Blocks, polling every 100 ms, until queued and running tasks have all finished; the
            // forcible branch returns at once.
            waitForWorkerPoolShutdown();
        }else {
            workerPool.shutdownNow();
        }
    }

    private void waitForWorkerPoolShutdown() throws InterruptedException {

        while (!workerPool.isTerminated()) {

            Thread.sleep(100);
        }
    }

    @Override
    public void close() {
        if(workerPool != null){
            workerPool.shutdown();
        }
    }
}
