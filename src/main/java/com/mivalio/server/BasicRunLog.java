package com.mivalio.server;

import com.mivalio.util.FlException;

/**
 * The progress log of one step of a run. A log covers a share of the run's progress: the share
 * that the enclosing open log's progress scale gives (all of it for an outermost log), starting at
 * the progress reached when it was opened. {@link #setProgress} reports the part of that share
 * done; {@link #setProgressScale} sets the share of the steps inside it. A log of a null runnable
 * reports nothing.
 */
public class BasicRunLog {
    private final FlRunnable runnable;
    private final String description;
    private final double base;
    private final double range;
    private double scale;
    private boolean finished;

    public BasicRunLog(FlRunnable runnable, String description) {
        this.runnable = runnable;
        this.description = description;
        if (runnable != null) {
            BasicRunLog parent = runnable.currentLog();
            base = runnable.getProgress();
            range = parent != null ? parent.scale : 1.0;
            runnable.openLog(this);
            runnable.setMessage("");
        } else {
            base = 0;
            range = 1.0;
        }
        scale = range;
    }

    String getDescription() {
        return description;
    }

    /** The part of this log's share that is done, from 0 to 1. */
    public void setProgress(double progress) {
        if (runnable != null && !finished)
            runnable.setProgress(base + Math.max(0.0, Math.min(1.0, progress)) * range);
    }

    /** The share of the run's progress that the steps inside this log cover. */
    public void setProgressScale(double scale) {
        this.scale = scale;
    }

    /** What the step is doing now (a message key). */
    public void setProgressMessage(String message) {
        if (runnable != null && !finished)
            runnable.setMessage(message);
    }

    /** True when the run has been cancelled; the job then gives up. */
    public boolean wasCancelled() {
        return runnable != null && runnable.isCancelled();
    }

    /** A line for the run's log, also written to the program's log. */
    public void addMessage(String message) throws FlException {
        if (runnable != null)
            runnable.addDispLine(message, true);
    }

    /** A warning line for the run's log, also written to the program's log. */
    public void addWarning(String warning) throws FlException {
        if (runnable != null)
            runnable.addDispLine("Warning: " + warning, true);
    }

    /** A line that only the client's log of the run shows. */
    public void addGUIMessage(String message) throws FlException {
        if (runnable != null)
            runnable.addDispLine(message, false);
    }

    /** Closes the step; what it reports later is ignored. */
    public void finished() {
        if (!finished) {
            finished = true;
            if (runnable != null)
                runnable.closeLog(this);
        }
    }
}
