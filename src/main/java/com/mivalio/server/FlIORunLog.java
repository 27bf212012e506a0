package com.mivalio.server;

import java.io.File;

/** The progress log of a file reader or writer's work on its file. */
public class FlIORunLog extends BasicRunLog {
    public FlIORunLog(FlIORunnable runnable, FlIORunner runner) {
        super(runnable, runner.fileName != null ? new File(runner.fileName).getName() : "");
    }
}
