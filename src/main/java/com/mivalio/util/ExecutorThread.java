package com.mivalio.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** A task run on an executor's thread, used like a thread: start, isAlive, join. */
public class ExecutorThread {
    private final FutureTask<Object> task;
    private final Executor executor;
    private boolean started;

    public ExecutorThread(Runnable r, Executor executor) {
        this.task = new FutureTask<Object>(r, null);
        this.executor = executor;
    }

    public synchronized void start() {
        if (started)
            throw new IllegalThreadStateException();
        started = true;
        executor.execute(task);
    }

    /** True from start until the task has ended. */
    public synchronized boolean isAlive() {
        return started && !task.isDone();
    }

    /** Waits at most <code>millis</code> ms for the task to end. */
    public void join(long millis) throws InterruptedException {
        try {
            task.get(millis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException | ExecutionException e) {
            // still running, or ended with an error the task itself handles
        }
    }
}
