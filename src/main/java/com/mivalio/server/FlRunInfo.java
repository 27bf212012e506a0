package com.mivalio.server;

import com.mivalio.util.FlException;

import java.io.Serializable;

/**
 * The state of a run at one moment, as the client shows it: progress (0 to 1), the current step's
 * description and message, whether it still runs, the error that ended it, and the log text since
 * the last report.
 */
public class FlRunInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String logHeader;
    private final double progress;
    private final String description;
    private final String message;
    private final boolean running;
    private final boolean showDialog;
    private final FlException error;
    private String dispString = "";

    FlRunInfo(String logHeader, double progress, String description, String message,
              boolean running, boolean showDialog, FlException error) {
        this.logHeader = logHeader;
        this.progress = progress;
        this.description = description;
        this.message = message;
        this.running = running;
        this.showDialog = showDialog;
        this.error = error;
    }

    public String getLogHeader() {
        return logHeader;
    }

    public double getProgress() {
        return progress;
    }

    public String getDescription() {
        return description;
    }

    public String getMessage() {
        return message;
    }

    public boolean isRunning() {
        return running;
    }

    /** Whether the client shows a progress dialog for this run. */
    public boolean showDialog() {
        return showDialog;
    }

    /** The error that ended the run, or null. */
    public FlException getError() {
        return error;
    }

    public String getDispString() {
        return dispString;
    }

    public void setDispString(String dispString) {
        this.dispString = dispString;
    }
}
