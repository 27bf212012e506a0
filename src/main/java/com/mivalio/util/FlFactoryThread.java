package com.mivalio.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Executors whose threads are daemons of a given priority (1 lowest … 10 highest). */
public class FlFactoryThread {
    private static final ExecutorService[] EXECUTORS = new ExecutorService[Thread.MAX_PRIORITY + 1];

    /** The executor (shared, growing as needed) of threads with that priority. */
    public static synchronized Executor getExecutor(int priority) {
        int p = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
        if (EXECUTORS[p] == null)
            EXECUTORS[p] = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "fl-executor-" + p);
                t.setDaemon(true);
                t.setPriority(p);
                return t;
            });
        return EXECUTORS[p];
    }
}
