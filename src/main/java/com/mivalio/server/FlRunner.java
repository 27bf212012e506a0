package com.mivalio.server;

import com.mivalio.util.FlException;

/**
 * Runs an {@link FlRunnable} on a thread of its own. The command that starts it returns at once;
 * later commands ask for its progress, stop or cancel it, and collect its result.
 */
public class FlRunner {
    private final FlRunnable runnable;
    private Thread thread;
    private long startTime;
    private long endTime;

    public FlRunner(FlRunnable runnable) {
        this.runnable = runnable;
    }

    public synchronized void start() {
        if (thread != null)
            throw new IllegalStateException("The run has been started already.");
        startTime = System.currentTimeMillis();
        runnable.setRunning(true);
        thread = new Thread(this::runJob, "FlRunner " + runnable.getLogHeader());
        thread.setDaemon(true);
        thread.start();
    }

    private void runJob() {
        try {
            runnable.run();
        } catch (FlException e) {
            runnable.setError(e);
        } catch (Throwable t) {
            runnable.setError(new FlException(t));
        } finally {
            synchronized (this) {
                endTime = System.currentTimeMillis();
            }
            runnable.setRunning(false);
        }
    }

    public boolean isRunning() {
        return runnable.takeRunInfo().isRunning();
    }

    /** Waits until the run has ended. */
    public void join() throws InterruptedException {
        Thread t;
        synchronized (this) {
            t = thread;
        }
        if (t != null)
            t.join();
    }

    public FlRunnable getRunnable() {
        return runnable;
    }

    /** The state of the run now. */
    public FlRunInfo getRunInfo() {
        return runnable.takeRunInfo();
    }

    /** The log text of the run since it was last cleared. */
    public String getDispString() {
        return runnable.getDispString();
    }

    public void clearDispString() {
        runnable.clearDispString();
    }

    /** Asks the run to stop early at the level, when it can be stopped. */
    public void stop(int level) {
        if (runnable.stopEnabled())
            runnable.stop(level);
    }

    /** Asks the run to give up. */
    public void cancel() {
        runnable.cancel();
    }

    /** Milliseconds from the start to the end of the run, or to now while it runs. */
    public synchronized long elapsedTime() {
        if (thread == null)
            return 0;
        return (endTime != 0 ? endTime : System.currentTimeMillis()) - startTime;
    }
}
