package com.mivalio.server;

import com.mivalio.jni.CPointer;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;

import java.util.ArrayList;

/**
 * A job that an {@link FlRunner} runs on its own thread: meshing, solving, file import. It keeps
 * the state of its run: the progress and messages that its {@link BasicRunLog}s report, and the
 * stop and cancel requests.
 */
public abstract class FlRunnable {
    private static boolean showDialogEnabled = true;

    private final boolean showDialog;
    private final ArrayList<BasicRunLog> logs = new ArrayList<>();
    private final StringBuilder dispString = new StringBuilder();
    private final CPointer runInfoPtr = new CPointer();
    private double progress;
    private String description = "";
    private String message = "";
    private volatile boolean cancelled;
    private volatile int stopLevel;
    private volatile boolean running;
    private FlException error;

    public FlRunnable() {
        this(true);
    }

    /** With <code>showDialog</code> false the client shows no progress dialog for the run. */
    public FlRunnable(boolean showDialog) {
        this.showDialog = showDialog;
        runInfoPtr.setPeer(this);
    }

    public abstract void run() throws FlException;

    /**
     * Runs the job and returns when it has ended, throwing its error. Blocking runs it on the
     * calling thread; otherwise it runs as the current {@link FlRunner}, which clients can poll,
     * stop or cancel meanwhile, and this thread looks every <code>ms</code> milliseconds whether
     * it has ended.
     */
    public void smartRunner(boolean blocking, int ms) throws FlException, InterruptedException {
        if (blocking) {
            run();
            return;
        }
        FlRunner runner = new FlRunner(this);
        FL.setRunner(runner);
        runner.start();
        while (runner.isRunning())
            Thread.sleep(ms);
        if (error != null)
            throw error;
    }

    /** Whether the run can be stopped early, keeping what it has reached. */
    public boolean stopEnabled() {
        return true;
    }

    /** The title of the run's log (a message key). */
    public String getLogHeader() {
        return "Progress";
    }

    /** The stop level that a stop request gave, 0 when none; the job reads it to stop early. */
    public int getStopLevel() {
        return stopLevel;
    }

    /**
     * The handle through which the native side reports progress of this run: its peer is the
     * runnable. A null runnable gives a null handle.
     */
    public static CPointer getRunInfoCPtr(FlRunnable runnable) {
        return runnable != null ? runnable.runInfoPtr : CPointer.getNullCPointer();
    }

    /** Turns progress dialogs on or off for all runs (off while MATLAB runs a job). */
    public static synchronized void setShowDialogEnabled(boolean enabled) {
        showDialogEnabled = enabled;
    }

    public static synchronized boolean getShowDialogEnabled() {
        return showDialogEnabled;
    }

    // The run's state, kept by the runner and the logs.

    synchronized void setRunning(boolean running) {
        this.running = running;
    }

    synchronized void setError(FlException error) {
        this.error = error;
    }

    void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }

    void stop(int level) {
        stopLevel = level;
    }

    synchronized void openLog(BasicRunLog log) {
        logs.add(log);
        description = log.getDescription();
    }

    synchronized void closeLog(BasicRunLog log) {
        logs.remove(log);
        description = logs.isEmpty() ? "" : logs.get(logs.size() - 1).getDescription();
    }

    /** The innermost open log, or null. */
    synchronized BasicRunLog currentLog() {
        return logs.isEmpty() ? null : logs.get(logs.size() - 1);
    }

    synchronized double getProgress() {
        return progress;
    }

    synchronized void setProgress(double progress) {
        this.progress = progress;
    }

    synchronized void setMessage(String message) {
        this.message = message;
    }

    synchronized void addDispLine(String line, boolean toLog) {
        dispString.append(line).append('\n');
        if (toLog)
            FlLogger.println(line);
    }

    synchronized String getDispString() {
        return dispString.toString();
    }

    synchronized void clearDispString() {
        dispString.setLength(0);
    }

    synchronized FlRunInfo takeRunInfo() {
        return new FlRunInfo(getLogHeader(), progress, description, message, running,
                showDialog && getShowDialogEnabled(), error);
    }
}
