/*
 * Runs an array of commands as one command, forwarding each phase to every member. The model name,
 * history flag, reversibility and undo label are taken from the first command. An empty array
 * gives null, false, false and an empty label. evalOnServer stores the output of command i in slot
 * i, and evalOnClient hands that slot back to the same command before running it. toMatlab
 * concatenates the members' scripts in order.
 */
package com.mivalio.commands;

import com.mivalio.util.FlException;

public class MultiCommand extends FlCommand {

    private FlCommand[] commands;

    /**
     * Constructor for command that handles other commands.
     * Not to be used by client directly.
     * @param commands commands that should be executed.
     */
    MultiCommand(FlCommand[] commands) {
        // The undo label is the first command's label prefixed with "#".
        super(commands.length == 0 ? null : commands[0].getModelName(),
              commands.length == 0 ? false : commands[0].doHistory(),
              commands.length == 0 ? false : commands[0].isReversible(),
              commands.length == 0 ? "" : "#" + commands[0].getUndoLabel());
        this.commands = commands;
    }


    public CommandOutput evalOnServer() throws FlException {
        CommandOutput out = new CommandOutput(commands.length);
        for (int i = 0; i < commands.length; i++) {
            out.set(i, commands[i].evalOnServer());
        }
        return out;
    }

    public CommandOutput evalOnClient() throws FlException {
        CommandOutput cOut = getCommandOutput();
        for (int i = 0; i < commands.length; i++) {
            // Outputs are paired with commands by index, so the array order must stay the same
            // between the server and client phases.
            commands[i].setCommandOutput((CommandOutput) cOut.get(i));
            commands[i].evalOnClient();
        }
        return null;
    }

    public String toMatlab() throws FlException {
        String matlab = "";
        for (int i = 0; i < commands.length; i++) {
            matlab +=
                commands[i].toMatlab();
        }
        return matlab;
    }

    public void undoOnServer() throws FlException {
        // Undo runs the commands from last to first; redo runs them from first to last.
        for (int i = commands.length - 1; i >= 0; i--) {
            commands[i].undoOnServer();
        }
    }

    public void undoOnClient() throws FlException {
        for (int i = commands.length - 1; i >= 0; i--) {
            commands[i].undoOnClient();
        }
    }

    public void redoOnServer() throws FlException {
        for (int i = 0; i < commands.length; i++) {
            commands[i].redoOnServer();
        }
    }

    public void redoOnClient() throws FlException {
        for (int i = 0; i < commands.length; i++) {
            commands[i].redoOnClient();
        }
    }
}
