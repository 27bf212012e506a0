package com.mivalio.server;

/**
 * A progress log that a MATLAB script opens and closes through commands, for a job it runs
 * itself. It reports into the current run, if one runs, and so sees that run's cancellation.
 */
public class StaticRunLog {
    private static BasicRunLog log;

    public static synchronized void initStaticRunLog(String description, double progress,
                                                     double progressScale, String message) {
        if (log != null)
            log.finished();
        FlRunner runner = FL.getRunner();
        log = new BasicRunLog(runner != null ? runner.getRunnable() : null, description);
        log.setProgressScale(progressScale);
        log.setProgress(progress);
        if (message != null)
            log.setProgressMessage(message);
    }

    public static synchronized boolean wasCancelled() {
        return log != null && log.wasCancelled();
    }

    public static synchronized void clearStaticRunLog() {
        if (log != null)
            log.finished();
        log = null;
    }
}
