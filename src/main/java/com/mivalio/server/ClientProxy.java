package com.mivalio.server;

import com.mivalio.commands.CommandOutput;
import com.mivalio.commands.FlCommand;
import com.mivalio.util.FlException;

/**
 * The server's way to the client, for a command that the server passes on to it: the client is
 * this process.
 */
public class ClientProxy {
    /** Runs the client's part of the command, in its evaluation mode. */
    public static CommandOutput eval(FlCommand cmd) throws FlException {
        switch (cmd.getEvalMode()) {
            case FlCommand.UNDO_MODE:
                cmd.undoOnClient();
                return null;
            case FlCommand.REDO_MODE:
                cmd.redoOnClient();
                return null;
            default:
                return cmd.evalOnClient();
        }
    }

    /**
     * True when the program runs inside MATLAB. It never does here: MATLAB is the stand-in
     * {@link MatlabEvaluator}.
     */
    public static boolean getMatlab() {
        return false;
    }
}
