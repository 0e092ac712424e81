package com.brameto.googlebigquery.googlebigquery.client.metadata;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A class that maintains a list of tasks using a CompletionService that
 * executes in a Thread Pool.
 */
public class BQThreadPoolExecutor {
    private CompletionService<BQMetadataResult> m_completionService;
    private ExecutorService m_executorService;
    private AtomicInteger m_taskCount;

    /**
     * Constructor
     * @param numThreads : size of thread pool
     */
    public BQThreadPoolExecutor(int numThreads) {
        m_executorService = Executors.newFixedThreadPool(numThreads);
        m_completionService = new ExecutorCompletionService<>(m_executorService);
        m_taskCount = new AtomicInteger(0);
    }

    public void submit(Callable<BQMetadataResult> task) {
        m_completionService.submit(task);
        // Counted only after submit returns, so a rejected task is never counted.
        m_taskCount.getAndIncrement();
    }

    /**
     * Pipe the task to Completion Service's take call
     * @return the BQMetadataResult of the next completed task
     */
    public BQMetadataResult take() throws ExecutionException, InterruptedException {
        // Blocks until some task finishes. Results come in completion order, not submission order.
        BQMetadataResult result = m_completionService.take().get();
        m_taskCount.decrementAndGet();
        return result;
    }

    /**
     * Submitted tasks not yet taken, including finished ones still waiting in the completion
     * queue.
     */
    public int getTaskCount() {
        return m_taskCount.get();
    }

    /**
     * Ends all current tasks and shuts down the threads
     */
    public void shutdownNow() {
        // Running tasks are interrupted and queued ones never start.
        m_executorService.shutdownNow();
    }
}
