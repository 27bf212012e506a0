/*
 * Defines the base for commands that run partly on a server side and partly on a client side, with
 * undo and redo, and that write script history text naming model variables. eval, undo and redo
 * pick a path from the sender value: sender 1 is the server side, and any other value is the
 * client side, which forwards a copy to ServerProxy and then runs its own client hook.
 * runServerCode dispatches on the evaluation mode that undo and redo set for the length of the
 * call. Static state is shared by every command: the script variable names, the geometry tags last
 * seen, the slot whose model the fem variable holds, and which xfem slots have been stored.
 * addModNavHist has to see each change of geometries before later history lines rely on that
 * state.
 */
package com.mivalio.commands;

import com.mivalio.api.server.Fem;
import com.mivalio.api.server.XFem;
import com.mivalio.controls.FlLocale;
import com.mivalio.gui.Gui;
import com.mivalio.gui.ModelManager;
import com.mivalio.server.ClientProxy;
import com.mivalio.server.FlByteChunkOutputStream;
import com.mivalio.server.ServerProxy;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlLogger;
import com.mivalio.util.FlStringUtil;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.BitSet;

/**
 * Field initializers do not run when a Serializable instance is deserialized, so on a received
 * copy the transient flags read false and the transient strings read null; clone copies every
 * field shallowly.
 */
public abstract class FlCommand implements Serializable, Cloneable {
    /**
     * runServerCode switches on the literal values 1, 2 and 3, so these constants must keep those
     * values.
     */
    public static final int NORMAL_MODE = 1;
    public static final int UNDO_MODE = 2;
    public static final int REDO_MODE = 3;
    /**
     * Shared by all commands; when set, server-side eval goes through ServerProxy instead of
     * calling evalOnServer directly.
     */
    private static boolean batchMode = false;
    /**
     * Set to UNDO_MODE or REDO_MODE only while undo or redo runs, and put back to NORMAL_MODE in
     * their finally blocks. Because it is not transient, the copy sent to the server carries the
     * mode.
     */
    private int evalMode = NORMAL_MODE;
    /**
     * isOnServer tests this against 1, so the default 0 counts as the client side.
     */
    private int sender;
    /**
     * Holds a result only while eval runs, so that hooks can read it through getCommandOutput.
     */
    private CommandOutput commandOutput;
    private transient String modelName;
    private boolean doHistory;
    protected transient boolean reversible;
    private transient String undoLabel;
    private transient boolean sendToServer = true;
    private transient boolean clientEval = false;
    private transient boolean serverAllowed = true;
    private transient boolean clientAllowed = true;
    private InputStream shortCircuitInputStream;
    private OutputStream shortCircuitOutputStream;
    /**
     * -1 means no geometry index: the initial value, and the value updateGeomState gives commands
     * that are fem level.
     */
    protected int gidx = -1;
    private boolean multiGeom = false;
    /**
     * Tags of the fems as last recorded by addModNavHist; null until its first call and after
     * reset.
     */
    private static String[] femTags;
    /**
     * Index of the geometry whose model the script's fem variable was last loaded from or stored
     * from; -1 means none.
     */
    private static int lastFemIdx = -1;
    protected static FlCommand lastCommand = null;
    /**
     * Bit i is set once the script has stored a model into xfem.fem{i+1}; the script index is one
     * higher because its cell arrays start at 1.
     */
    private static BitSet femDefined = new BitSet();
    private static String xfemName = "xfem";
    private static String femName = "fem";
    private static String restartFemName = "fem0";
    private static String initFemName = "fem1";

    /**
     * No model name, no history and no undo label; unlike the three-argument constructor, it never
     * calls recordHistory.
     */
    public FlCommand() {
        this(null, false, false, null);
    }

    public FlCommand(boolean doHistory, boolean reversible, String undoLabelKey) {
        // The model name comes from the GUI's model manager when one exists, else null.
        this(Gui.getModelManager() != null ? Gui.getModelManager().b().c() : null, doHistory, reversible, undoLabelKey);
        // Runs after the fields are assigned, because recordHistory reads doHistory.
        this.recordHistory();
    }

    public FlCommand(String modelName, boolean doHistory, boolean reversible, String undoLabelKey) {
        this.modelName = modelName;
        this.doHistory = doHistory;
        this.reversible = reversible;
        // With a null key undoLabel stays null, and getReverseCommand then passes a null key as
        // well.
        if (undoLabelKey != null) {
            this.undoLabel = FlLocale.getString(undoLabelKey);
        }

    }

    protected void recordHistory() {
        if (this.doHistory) {
            // Any pending change of geometries is written to history before this command's own
            // geometry state is captured.
            addModNavHist();
            this.updateGeomState();
        }

    }

    /**
     * multiGeom is true when modelManager.c() has more than one element; gidx is -1 for commands
     * that are fem level, otherwise the index of modelManager.b(). Without a model manager both
     * keep their values.
     */
    protected void updateGeomState() {
        ModelManager modelManager = Gui.getModelManager();
        if (modelManager != null) {
            this.multiGeom = modelManager.c().length > 1;
            if (this.isFemLevel()) {
                this.gidx = -1;
            } else {
                this.gidx = modelManager.b().getIndex();
            }
        }

    }

    /**
     * On the server side (sender 1) the result comes from evalOnServer, or from ServerProxy in
     * batch mode, unless clientEval replaces it with the client's answer. On the client side the
     * command is sent to the server first, and the stored server result is visible to
     * evalOnClient, whose own return value is dropped. A disallowed side throws FlException before
     * anything runs.
     */
    public CommandOutput eval() throws FlException {
        Object ignored = null;
        CommandOutput output;
        if (this.isOnServer()) {
            if (!this.serverAllowed) {
                throw new FlException(this.getClass().getName() + " can not be sent by server.");
            }

            if (isBatchMode()) {
                this.setCommandOutput(evalViaServer(this));
            } else {
                this.setCommandOutput(this.evalOnServer());
            }

            if (this.clientEval) {
                output = evalViaClient(this);
            } else {
                output = this.getCommandOutput();
            }
        } else {
            if (!this.clientAllowed) {
                throw new FlException(this.getClass().getName() + " can not be sent by client.");
            }

            output = evalViaServer(this);
            this.setCommandOutput(output);
            // Server references are cleared only after the server result has been stored, and
            // before the client hook runs.
            if (this.clearReferences()) {
                ServerProxy.clearReferences();
            }

            this.evalOnClient();
        }

        // Only reached on success; if a step throws, the stored output stays on the command.
        this.clearCommandOutput();
        return output;
    }

    public void undo() throws FlException {
        try {
            // The mode must be set before copyForHistory, so that the copy sent across carries
            // UNDO_MODE and runServerCode calls undoOnServer.
            this.evalMode = UNDO_MODE;
            // The server side undoes first and then tells the client; the client side asks the
            // server first and then undoes locally.
            if (this.isOnServer()) {
                this.undoOnServer();
                evalViaClient(this.copyForHistory());
            } else {
                evalViaServer(this.copyForHistory());
                this.undoOnClient();
            }
        } finally {
            this.evalMode = NORMAL_MODE;
        }

    }

    public void redo() throws FlException {
        try {
            // Same order as undo, with REDO_MODE, so the server copy runs redoOnServer.
            this.evalMode = REDO_MODE;
            if (this.isOnServer()) {
                this.redoOnServer();
                evalViaClient(this.copyForHistory());
            } else {
                evalViaServer(this.copyForHistory());
                this.redoOnClient();
            }
        } finally {
            this.evalMode = NORMAL_MODE;
        }

    }

    public int getEvalMode() {
        return this.evalMode;
    }

    public boolean doHistory() {
        return this.doHistory;
    }

    public void setDoHistory(boolean doHistory) {
        this.doHistory = doHistory;
    }

    public void clearHistory() {
        this.doHistory = false;
    }

    public boolean isReversible() {
        return this.reversible;
    }

    public String getUndoLabel() {
        return this.undoLabel;
    }

    public String getLogMessage() {
        return "";
    }

    public String getModelName() {
        return this.modelName;
    }

    public void setSender(int sender) {
        this.sender = sender;
    }

    public boolean canBePipedFromRoot() {
        return true;
    }

    public void setShortCircuitInputStream(InputStream shortCircuitInputStream) {
        this.shortCircuitInputStream = shortCircuitInputStream;
    }

    public void setShortCircuitOutputStream(OutputStream shortCircuitOutputStream) {
        this.shortCircuitOutputStream = shortCircuitOutputStream;
    }

    public boolean shortCircuitInput() {
        return false;
    }

    public boolean shortCircuitOutput() {
        return false;
    }

    /**
     * Only the normal mode yields output; undo, redo and any other mode value return null.
     */
    public CommandOutput runServerCode() throws FlException {
        CommandOutput output = null;
        switch (this.getEvalMode()) {
            case 1:
                output = this.evalOnServer();
                break;
            case 2:
                this.undoOnServer();
                break;
            case 3:
                this.redoOnServer();
        }

        return output;
    }

    /**
     * In direct eval the command itself is passed; otherwise Object.clone makes a shallow copy
     * that shares arrays, streams and output with this command.
     */
    private FlCommand copyForHistory() {
        if (ServerProxy.isDirectEval()) {
            return this;
        } else {
            try {
                return (FlCommand)this.clone();
            } catch (CloneNotSupportedException e) {
                FlLogger.printStackTrace(e);
                return null;
            }
        }
    }

    private CommandOutput evalViaServer(FlCommand command) throws FlException {
        // Returns null without sending when sendToServer is false.
        return this.sendToServer ? ServerProxy.eval(command) : null;
    }

    private CommandOutput evalViaClient(FlCommand command) throws FlException {
        return this.clientEval ? ClientProxy.eval(command) : null;
    }

    protected InputStream getShortCircuitInputStream() {
        return this.shortCircuitInputStream;
    }

    protected OutputStream getShortCircuitOutputStream() {
        return this.shortCircuitOutputStream;
    }

    protected CommandOutput getCommandOutput() {
        return this.commandOutput;
    }

    protected void setCommandOutput(CommandOutput commandOutput) {
        this.commandOutput = commandOutput;
    }

    private void clearCommandOutput() {
        this.commandOutput = null;
    }

    protected boolean isOnServer() {
        return this.sender == 1;
    }

    public static void setBatch(boolean batch) {
        batchMode = batch;
    }

    protected static boolean isBatchMode() {
        return batchMode;
    }

    protected void setSendToServer(boolean sendToServer) {
        this.sendToServer = sendToServer;
    }

    protected void setServerAllowed(boolean serverAllowed) {
        this.serverAllowed = serverAllowed;
    }

    /**
     * Hooks for subclasses; the defaults return null, do nothing or report false.
     */
    public CommandOutput evalOnServer() throws FlException {
        return null;
    }

    public CommandOutput evalOnClient() throws FlException {
        return null;
    }

    public void evalOnClientShortCircuitInput(FlByteChunkOutputStream stream) throws FlException {
    }

    /**
     * Default answer: a two-element array holding false and null.
     */
    public Object[] evalOnClientShortCircuitOutput(ObjectInputStream stream) throws FlException {
        return new Object[]{new Boolean(false), null};
    }

    public void undoOnServer() throws FlException {
    }

    public void undoOnClient() throws FlException {
    }

    public void redoOnServer() throws FlException {
    }

    public void redoOnClient() throws FlException {
    }

    public String getSecondModelName() {
        return null;
    }

    /**
     * Without an evaluator the server hook runs directly in the calling process, whatever the
     * sender value.
     */
    public static CommandOutput smartEval(CommandEvaluator evaluator, FlCommand command) throws FlException {
        return evaluator != null ? evaluator.eval(command) : command.evalOnServer();
    }

    public String toMatlab() throws FlException {
        return "";
    }

    public boolean clearReferences() {
        return false;
    }

    /**
     * Builds an empty anonymous command that keeps history and is reversible, with the label key
     * "#" followed by this command's label; its constructor records history like any other.
     */
    public FlCommand getReverseCommand() {
        return new FlCommand(true, true, this.undoLabel != null ? "#" + this.undoLabel : null) {
        };
    }

    /**
     * An instance method that sets state shared by every command.
     */
    public void setLastFemIdx(int idx) {
        lastFemIdx = idx;
    }

    public int getFemIdx() {
        return this.gidx;
    }

    public boolean isMultiGeom() {
        return this.multiGeom;
    }

    public void setMultiGeom(boolean multiGeom) {
        this.multiGeom = multiGeom;
    }

    public boolean isFemFemLevel() {
        return false;
    }

    public boolean isFemLevel() {
        return false;
    }

    /**
     * Before a command that is fem level runs with several geometries, it stores the fem variable
     * back into the slot it was loaded from and marks that slot stored. Example with default
     * names, lastFemIdx 0 and gidx 2: it returns "xfem.fem{1}=fem;\n" and sets bit 0. It returns
     * an empty string when lastFemIdx is -1 or equal to gidx.
     */
    public String addSetFemFemHist() {
        String hist = "";
        if (this.multiGeom && (this.isFemLevel() || this.isFemFemLevel()) && lastFemIdx != this.gidx && lastFemIdx >= 0) {
            hist = hist + xfemName + ".fem{" + (lastFemIdx + 1) + "}=" + femName + ";\n";
            femDefined.set(lastFemIdx, true);
        }

        return hist;
    }

    protected void setFemDefined(int idx, boolean defined) {
        femDefined.set(idx, defined);
    }

    /**
     * For a command at fem-fem level on a geometry other than the current one, it loads fem from
     * that slot if stored, else clears fem. Example: gidx 1 with bit 1 set gives
     * "fem=xfem.fem{2};\n". It then records the geometry as current; lastCommand is updated on
     * every call.
     */
    public String addGetFemFemHist() {
        String hist = "";
        if (this.multiGeom) {
            if (this.isFemFemLevel() && lastFemIdx != this.gidx) {
                if (femDefined.get(this.gidx)) {
                    hist = hist + femName + "=" + xfemName + ".fem{" + (this.gidx + 1) + "};\n";
                } else {
                    hist = hist + "flclear " + femName + "\n";
                }
            }

            if (this.isFemFemLevel() || this.isFemLevel()) {
                lastFemIdx = this.gidx;
            }
        }

        lastCommand = this;
        return hist;
    }

    public static String getXFemName(FlCommand command) {
        return getXFemName(command.multiGeom);
    }

    public static String getXFemName(boolean multiGeom) {
        // With a single geometry the fem variable holds the whole model, so it is returned instead
        // of the xfem name.
        return multiGeom ? xfemName : femName;
    }

    public static String getFemName() {
        return femName;
    }

    public static String getRestartFemName() {
        return restartFemName;
    }

    public static String getInitFemName() {
        return initFemName;
    }

    /**
     * With more than one fem, name becomes the xfem variable ("xfem" if not a valid variable
     * name), and fem is named so that the two differ: "fem" gives xfem "fem" and fem "sfem", and
     * "model" gives xfem "model" and fem "fem". With one fem, name is the fem variable, or "fem"
     * if not valid, and xfem gets the prefix "x": "model" gives "xmodel".
     */
    public static void setFemNames(String name, String[] extraNames) {
        femName = name;
        if (CoreUtil.getXFem().getFem().length > 1) {
            if (!FlStringUtil.isVariableName(name)) {
                name = "xfem";
            }

            if (name.equals("fem")) {
                femName = "s" + femName;
            } else {
                femName = "fem";
            }
        } else {
            if (!FlStringUtil.isVariableName(femName)) {
                femName = "fem";
            }

            name = "x" + femName;
        }

        xfemName = name;
        // Elements 0 and 1 of extraNames name the restart and initial models; a missing or invalid
        // entry falls back to its default.
        if (extraNames != null && extraNames.length >= 1 && FlStringUtil.isVariableName(extraNames[0])) {
            restartFemName = extraNames[0];
        } else {
            restartFemName = "fem0";
        }

        if (extraNames != null && extraNames.length >= 2 && FlStringUtil.isVariableName(extraNames[1])) {
            initFemName = extraNames[1];
        } else {
            initFemName = "fem1";
        }

    }

    // Adds a history command when geometries were added, removed or replaced since the last call
    public static void addModNavHist() {
        XFem xFem = CoreUtil.getXFem();
        boolean changed = false;
        FlIntList keptList = null;
        boolean isMultiGeom = false;
        boolean wasMultiGeom = false;
        boolean solValid = false;
        // On the first call, with no stored tags, nothing is compared and the current tags are
        // only recorded.
        if (femTags != null) {
            keptList = new FlIntList();
            Fem[] fems = xFem.getFem();
            xFem.getXMeshCases();

            tagLoop:
            for(int tagIdx = 0; tagIdx < femTags.length; ++tagIdx) {
                for(int femIdx = 0; femIdx < fems.length; ++femIdx) {
                    if (femTags[tagIdx].equals(fems[femIdx].getTag())) {
                        keptList.add(tagIdx);
                        if (fems[femIdx].isSolValid()) {
                            solValid = true;
                        }
                        continue tagLoop;
                    }
                }
            }

            isMultiGeom = fems.length > 1;
            wasMultiGeom = femTags.length > 1;
            // Added geometries alone count as a change only when the count crosses one: old [a,b]
            // and new [a,b,c] is no change, but old [a] and new [a,b] is.
            changed = isMultiGeom != wasMultiGeom || keptList.size() < femTags.length;
        }

        final String[] previousTags = femTags;
        // Updated before the command is built, because its constructor (doHistory true) calls this
        // method again; with the tags already current, that nested call finds no change.
        femTags = xFem.getFemTags();
        if (changed) {
            final int[] kept = keptList.toArray();
            final boolean ismultig = isMultiGeom;
            final boolean wasmultig = wasMultiGeom;
            final boolean solvalid = solValid;

            try {
                // The script text is built only when toMatlab is called, so it uses the variable
                // names and femDefined as they are then, together with the values captured here.
                FlCommand command = new FlCommand(true, false, "") {
                    public String toMatlab() {
                        String hist = "";
                        BitSet defined = new BitSet();
                        if (ismultig && !wasmultig) {
                            hist = hist + "\n% Using multiple geometries\n";
                            hist = hist + "flclear " + FlCommand.xfemName + "\n";
                            // From one geometry to several: xfem is cleared, global fields move
                            // from fem into xfem (removed from fem when a geometry was kept), and
                            // the kept model becomes slot 1.
                            hist = hist + this.buildFieldCopy(FlCommand.femName, FlCommand.xfemName, kept.length > 0, solvalid);
                            if (kept.length > 0) {
                                hist = hist + FlCommand.xfemName + ".fem{1}=" + FlCommand.femName + ";\n";
                                defined.set(0, true);
                            }
                        } else if (!ismultig && wasmultig) {
                            hist = hist + "\n% Using one single geometry\n";
                            // From several geometries to one: fem is loaded from the kept slot if
                            // that slot was stored and is not already current; otherwise fem is
                            // cleared unless it already holds the kept geometry.
                            boolean firstDefined = kept.length > 0 && FlCommand.femDefined.get(kept[0]);
                            if (firstDefined && FlCommand.lastFemIdx != kept[0]) {
                                hist = hist + FlCommand.femName + "=" + FlCommand.xfemName + ".fem{" + (kept[0] + 1) + "};\n";
                            } else if (kept.length == 0 || FlCommand.lastFemIdx != kept[0]) {
                                hist = hist + "flclear " + FlCommand.femName + "\n";
                            }

                            hist = hist + this.buildFieldCopy(FlCommand.xfemName, FlCommand.femName, false, solvalid);
                            hist = hist + "flclear " + FlCommand.xfemName + "\n";
                        } else if (ismultig && wasmultig) {
                            String femList = "";

                            // Rebuilds the cell array from the kept slots, using "[]" for slots
                            // never stored, and marks stored slots at their new positions.
                            // Example: old tags [a,b,c], new [a,c], bits {0,2} give
                            // "xfem.fem={xfem.fem{1},xfem.fem{3}};" and new bits {0,1}.
                            for(int i = 0; i < kept.length; ++i) {
                                if (femList.length() > 0) {
                                    femList = femList + ",";
                                }

                                if (FlCommand.femDefined.get(kept[i])) {
                                    defined.set(i, true);
                                    femList = femList + FlCommand.xfemName + ".fem{" + (kept[i] + 1) + "}";
                                } else {
                                    femList = femList + "[]";
                                }
                            }

                            hist = hist + "\n% Removing geometries\n";
                            hist = hist + FlCommand.xfemName + ".fem={" + femList + "};\n";
                        } else if (!ismultig && !wasmultig) {
                            hist = hist + "\n% Replacing geometry\n";
                            // A single geometry was replaced: the old fem is kept under the
                            // prefixed name, fem is cleared, global fields are copied back, and
                            // the temporary is cleared.
                            hist = hist + "x" + FlCommand.femName + "=" + FlCommand.femName + ";\n";
                            hist = hist + "flclear " + FlCommand.femName + "\n";
                            hist = hist + this.buildFieldCopy("x" + FlCommand.femName, FlCommand.femName, false, solvalid);
                            hist = hist + "flclear x" + FlCommand.femName + "\n";
                        }

                        // Maps the current slot to its new position among the kept geometries, and
                        // replaces the stored-slot set with the one built for the new layout.
                        FlCommand.lastFemIdx = FlArrayUtil.indexOf(kept, FlCommand.lastFemIdx);
                        FlCommand.femDefined = defined;
                        return hist;
                    }

                    public boolean keepWhenReset() {
                        return true;
                    }
                };
                // Overrides the value its constructor took from the model manager with the layout
                // from before the change.
                command.setMultiGeom(wasMultiGeom);
                Gui.getCommandManager().execute(command);
                if (wasMultiGeom != isMultiGeom) {
                    // An empty history command kept across resets; its constructor captures the
                    // geometry state after the change.
                    Gui.getCommandManager().execute(new FlCommand(true, false, "") {
                        public boolean keepWhenReset() {
                            return true;
                        }
                    });
                }
            } catch (FlException e) {
                // Restore the previous tags so the next call records the change again.
                femTags = previousTags;
                FlLogger.printStackTrace(e);
            }
        }

    }

    /**
     * Emits a script loop that copies each global field present on from onto to, and optionally
     * removes it from from. sol is left out unless keepSol is set; when it is left out and removal
     * is asked for, sol is also removed from the source after the loop.
     */
    protected String buildFieldCopy(String from, String to, boolean removeFromSource, boolean keepSol) {
        String code = "% Keep global fields\n";
        String[] fields = XFem.fields;
        if (!keepSol) {
            fields = FlStringUtil.setDiff(XFem.fields, new String[]{"sol"});
        }

        code = code + "fields=" + CommandUtil.cellArrayOfStrings(fields) + ";\n";
        code = code + "for ii=1:length(fields)\n";
        code = code + "  if isfield(" + from + ",fields{ii})\n";
        code = code + "    " + to + ".(fields{ii})=" + from + ".(fields{ii});\n";
        if (removeFromSource) {
            code = code + "    " + from + "=rmfield(" + from + ",fields{ii});\n";
        }

        code = code + "  end\n";
        code = code + "end\n";
        if (!keepSol && removeFromSource) {
            code = code + "if isfield(" + from + ",'sol')\n";
            code = code + "  " + from + "=rmfield(" + from + ",'sol');\n";
            code = code + "end\n";
        }

        return code;
    }

    /**
     * Restores the default names and forgets the tags, so the next addModNavHist only records;
     * femDefined and lastFemIdx are left for resetTemporary.
     */
    public static void reset() {
        xfemName = "xfem";
        femName = "fem";
        restartFemName = "fem0";
        initFemName = "fem1";
        femTags = null;
    }

    /**
     * With allDefined, slots 0 up to the command manager's fem count minus one are marked stored;
     * otherwise no slot is.
     */
    public static void resetTemporary(boolean allDefined) {
        femDefined = new BitSet();
        if (allDefined) {
            femDefined = new BitSet();

            for(int i = 0; i < Gui.getCommandManager().getNFems(); ++i) {
                femDefined.set(i, true);
            }
        }

        lastCommand = null;
        lastFemIdx = -1;
    }

    /**
     * Only with several geometries: for each slot never stored, the last "fem=xfem.fem{k};" in the
     * code becomes "flclear fem" and the slot is marked stored. Slot 0 is always checked; the scan
     * goes on only while the code mentions the next slot, so a gap ends it.
     */
    protected String replaceFemAssignments(String code) {
        if (this.isMultiGeom()) {
            String clear = "flclear " + femName;
            int idx = 0;
            String femRef = xfemName + ".fem{" + (idx + 1) + "}";

            do {
                if (!femDefined.get(idx)) {
                    String assignment = femName + "=" + femRef + ";";
                    if (code.indexOf(assignment) >= 0) {
                        code = FlStringUtil.strReplaceLast(code, assignment, clear);
                        femDefined.set(idx, true);
                    }
                }

                ++idx;
                femRef = xfemName + ".fem{" + (idx + 1) + "}";
            } while(code.indexOf(femRef) >= 0);
        }

        return code;
    }

    /**
     * Default flags for reset and mesh undo handling; each returns false unless overridden.
     */
    public boolean keepWhenReset() {
        return false;
    }

    public boolean makeBinaryReset() {
        return false;
    }

    public void clearUndoData() {
    }

    public boolean carriesMesh() {
        return false;
    }

    public boolean isIgnoredByMeshUndo() {
        return false;
    }

    public boolean isRemovableByMeshUndo() {
        return false;
    }
}
