package com.mivalio.server;

import com.mivalio.gui.CommandManager;
import com.mivalio.gui.FlPreferences;
import com.mivalio.gui.Gui;
import com.mivalio.post.PostServer;

/**
 * Static access to the server's state: its workspace, the current run, the post server; and, for
 * code that runs on both sides, the program's command manager and preferences.
 */
public class FL {
    private static WorkSpace workSpace = new WorkSpace();
    private static FlRunner runner;
    private static PostServer postServer;

    public static synchronized WorkSpace getWorkSpace() {
        return workSpace;
    }

    public static synchronized void setWorkSpace(WorkSpace ws) {
        workSpace = ws;
    }

    /** The current run, or null. */
    public static synchronized FlRunner getRunner() {
        return runner;
    }

    public static synchronized void setRunner(FlRunner r) {
        runner = r;
    }

    public static synchronized PostServer getPostServer() {
        if (postServer == null)
            postServer = new PostServer();
        return postServer;
    }

    /** The program's command manager (the desktop program's; null in a server alone). */
    public static CommandManager getCommandManager() {
        return Gui.getCommandManager();
    }

    public static FlPreferences getPreferences() {
        return Gui.getPreferences();
    }
}
