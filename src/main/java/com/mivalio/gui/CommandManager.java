package com.mivalio.gui;

import com.mivalio.api.client.MFileInfo;
import com.mivalio.commands.AssignGeomObjCmd;
import com.mivalio.commands.CommandOutput;
import com.mivalio.commands.DrawCmd;
import com.mivalio.commands.FlCommand;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Runs the commands of the desktop program. It keeps the model history (every command that
 * records history, run here or handed in with c) and the undo and redo stacks of the reversible
 * commands, and the tags of the objects that a saved model file holds in binary form.
 */
public class CommandManager {
    private final List<FlCommand> history = new ArrayList<FlCommand>();
    private final List<FlCommand> undoStack = new ArrayList<FlCommand>();
    private final List<FlCommand> redoStack = new ArrayList<FlCommand>();
    private final Map<String, String> binaryTags = new LinkedHashMap<String, String>();
    /** The history entries of each undone mesh step on the redo stack (its mesher starts and it). */
    private final Map<FlCommand, List<FlCommand>> meshSteps = new HashMap<FlCommand, List<FlCommand>>();
    /** The history before the resets (resetHistory), oldest first. */
    private String resetPart = "";

    /**
     * Runs cmd (the server side first, then its client side), records it in the history when it
     * records history, puts it on the undo stack when it is reversible (which empties the redo
     * stack), and logs its message. Returns the server's output.
     */
    public CommandOutput execute(FlCommand cmd) throws FlException {
        CommandOutput out = cmd.eval();
        if (cmd.doHistory())
            history.add(cmd);
        if (cmd.isReversible()) {
            undoStack.add(cmd);
            clearRedo();
            stacksChanged();
        }
        log(cmd.getLogMessage());
        return out;
    }

    /**
     * Records a command in the history without running it (helper commands that only add to the
     * history, mesh case changes).
     */
    public void addToHistory(FlCommand cmd) {
        if (cmd.doHistory())
            history.add(cmd);
    }

    /**
     * Registers objects that the model file holds in binary form: tagsAndTypes[0] the tags,
     * tagsAndTypes[1] their types ("geom", "mesh", ...).
     */
    public void addBinaryTags(String[][] tagsAndTypes) {
        for (int k = 0; k < tagsAndTypes[0].length; k++)
            binaryTags.put(tagsAndTypes[0][k], tagsAndTypes[1][k]);
    }

    /** The registered binary objects: row 0 the tags, row 1 their types. */
    public String[][] getBinaryTags() {
        return new String[][] {binaryTags.keySet().toArray(new String[0]),
                               binaryTags.values().toArray(new String[0])};
    }

    /** The number of geometries, i.e. of xfem.fem slots. */
    public int getNFems() {
        ModelManager mm = Gui.getModelManager();
        return mm == null ? 0 : mm.c().length;
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    /** Label of the command that undo would reverse, or null. */
    public String getUndoLabel() {
        return undoStack.isEmpty() ? null : undoStack.get(undoStack.size() - 1).getUndoLabel();
    }

    /** Label of the command that redo would run again, or null. */
    public String getRedoLabel() {
        return redoStack.isEmpty() ? null : redoStack.get(redoStack.size() - 1).getUndoLabel();
    }

    /**
     * Reverses the last reversible command; its reverse command follows it in the history, so
     * the history describes the model as it is. A mesh has no reverse: undoing a step that
     * carries a mesh backup takes the step out of the history instead (see dropMeshStep).
     */
    public void undo() throws FlException {
        if (undoStack.isEmpty())
            throw new FlException("Nothing_to_undo.");
        FlCommand cmd = undoStack.remove(undoStack.size() - 1);
        cmd.undo();
        redoStack.add(cmd);
        if (cmd.carriesMesh())
            meshSteps.put(cmd, dropMeshStep(cmd));
        else if (cmd.doHistory())
            history.add(cmd.getReverseCommand());
        stacksChanged();
    }

    /** Runs the last undone command again; an undone mesh step comes back into the history. */
    public void redo() throws FlException {
        if (redoStack.isEmpty())
            throw new FlException("Nothing_to_redo.");
        FlCommand cmd = redoStack.remove(redoStack.size() - 1);
        cmd.redo();
        undoStack.add(cmd);
        List<FlCommand> step = meshSteps.remove(cmd);
        if (step != null)
            history.addAll(step);
        else if (cmd.doHistory())
            history.add(cmd);
        stacksChanged();
    }

    /**
     * Takes the mesh step of cmd out of the history: the plots after it, made on its mesh, for
     * good; cmd and the mesher starts before it, which carry no backup of their own, to come back
     * on redo. Returns these.
     */
    private List<FlCommand> dropMeshStep(FlCommand cmd) {
        int k = history.lastIndexOf(cmd);
        List<FlCommand> step = new ArrayList<FlCommand>();
        if (k < 0)
            return step;
        for (int j = history.size() - 1; j > k; j--)
            if (history.get(j).isRemovableByMeshUndo())
                history.remove(j).clearHistory();
        int from = k;
        while (from > 0 && history.get(from - 1).isIgnoredByMeshUndo())
            from--;
        step.addAll(history.subList(from, k + 1));
        history.subList(from, k + 1).clear();
        return step;
    }

    /** Forgets the history, the undo data and the binary tags, as for a new model. */
    public void reset() {
        for (FlCommand cmd : history)
            cmd.clearHistory(); // a mesh command's backup goes with it
        history.clear();
        for (FlCommand cmd : undoStack)
            cmd.clearUndoData();
        undoStack.clear();
        clearRedo();
        binaryTags.clear();
        resetPart = "";
        FlCommand.reset();
        FlCommand.resetTemporary(false);
    }

    /**
     * File > Reset Model History: the history restarts from the current state and the history so
     * far goes to the reset part. Of the history the commands that keep when reset stay, except
     * those that ask for their result in binary form; then each geometry's drawing objects, kept in
     * binary form (AssignGeomObjCmd), and its drawing (DrawCmd). The undo data stays.
     */
    public void resetHistory() throws FlException {
        resetPart += toMatlab();
        history.removeIf(cmd -> !cmd.keepWhenReset() || cmd.makeBinaryReset());
        FlCommand.reset(); // the geometries as they are now start the new history
        ModelManager mm = Gui.getModelManager();
        for (String name : mm.c()) {
            bp m = mm.b(name);
            String[] tags = m.H().getChildTags();
            if (tags.length == 0)
                continue;
            CoreUtil.getXFem().getFem()[m.getIndex()].getDrawInfo().setNewTags(tags);
            String[] types = new String[tags.length];
            Arrays.fill(types, "draw");
            addBinaryTags(new String[][] {tags, types});
            addToHistory(new AssignGeomObjCmd("flbinaryfile", m.getIndex()));
            addToHistory(new DrawCmd(m));
        }
    }

    /** Open: the reset part read with the model's history. */
    public void setResetHistory(String resetPart) {
        this.resetPart = resetPart;
    }

    /** What the history file holds after the history: HISTORYSEPARATOR and the reset part, if any. */
    public String getResetHistory() {
        if (resetPart.length() == 0)
            return "";
        StringBuffer sb = new StringBuffer();
        for (String line : MFileInfo.HISTORYSEPARATOR)
            sb.append(line).append("\n");
        return sb.append(resetPart).toString();
    }

    /**
     * The model history as MATLAB code: each command's fem switching lines and its code.
     */
    public String toMatlab() throws FlException {
        FlCommand.resetTemporary(false);
        StringBuffer sb = new StringBuffer();
        for (FlCommand cmd : history) {
            String code = cmd.toMatlab();
            sb.append(cmd.addSetFemFemHist()).append(cmd.addGetFemFemHist());
            if (code != null && code.length() > 0)
                sb.append(code).append(code.endsWith("\n") ? "" : "\n");
        }
        return sb.toString();
    }

    private void clearRedo() {
        for (FlCommand cmd : redoStack)
            cmd.clearUndoData();
        redoStack.clear();
        meshSteps.clear();
    }

    /** The Edit menu names and enables undo and redo anew (on the event thread). */
    private static void stacksChanged() {
        final MainWindow w = Gui.getMainGui();
        if (w == null || Gui.getModelManager().b() == null)
            return;
        if (SwingUtilities.isEventDispatchThread()) {
            w.updateMenus();
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                w.updateMenus();
            }
        });
    }

    private static void log(String msg) {
        MainWindow w = Gui.getMainGui();
        if (msg != null && msg.length() > 0 && w != null)
            w.getMessageLog().addMessage(msg);
    }
}
