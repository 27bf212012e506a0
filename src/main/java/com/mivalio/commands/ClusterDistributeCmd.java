/*
 * Wraps one or more FlCommand objects and chooses by the mode in `type` which of them each process
 * runs on the server. Mode 1 runs the single command and gathers every process's output, mode 2
 * runs it only where the local node number equals `node` and passes that output on through
 * ClusterData, and mode 3 runs the command whose index equals the local node number and gathers
 * all outputs. The gathering modes return a count in slot 0 followed by the gathered outputs,
 * which evalOnClient hands back to the wrapped commands slot by slot. Stream setters and undo
 * follow the same per-mode choice, while most delegating getters consult only cmd[0].
 */
package com.mivalio.commands;

import com.mivalio.jni.FlNativeUtil;
import com.mivalio.server.ClusterData;
import com.mivalio.server.EofMarker;
import com.mivalio.server.FlByteChunkClusterOutputStream;
import com.mivalio.server.FlByteChunkOutputStream;
import com.mivalio.util.FlException;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;

public class ClusterDistributeCmd extends FlCommand {
    
    /**
     * Mode selector read by evalOnServer, setShortCircuitInputStream, setShortCircuitOutputStream
     * and undoOnServer; the two short constructors set 1 or 3, and any value outside 1..3 makes
     * evalOnServer return null.
     */
    private int type;
    
    /**
     * Target node for mode 2; the two short constructors set -1, which fails the range check in
     * evalOnServer and ends in an exception.
     */
    private int node;
    
    /**
     * Modes 1 and 2 hold exactly one command, mode 3 one per node with cmd[i] run on node i; an
     * empty array reaches evalOnServer as a null output but makes every cmd[0] delegate throw
     * ArrayIndexOutOfBoundsException.
     */
    private FlCommand[] cmd;

    public ClusterDistributeCmd(FlCommand cmd) {
        this.type = 1;
        this.node = -1;
        this.cmd = new FlCommand[]{cmd};
    }
    
    /**
     * The caller's array is stored by reference, so later changes to it are seen here.
     */
    public ClusterDistributeCmd(FlCommand[] cmds) {
        this.type = 3;
        this.node = -1;
        this.cmd = cmds;
    }
    
    /**
     * The type is stored unchecked; only this constructor can create mode 2.
     */
    public ClusterDistributeCmd(int type, int node, FlCommand cmd) {
        this.type = type;
        this.node = node;
        this.cmd = new FlCommand[]{cmd};
    }

    /**
     * Client-side short-circuit handling, in this method and the next, always goes to the first
     * wrapped command, whatever the mode.
     */
    public void evalOnClientShortCircuitInput(FlByteChunkOutputStream out) throws FlException {
        this.cmd[0].evalOnClientShortCircuitInput(out);
    }

    public Object[] evalOnClientShortCircuitOutput(ObjectInputStream in) throws FlException {
        return this.cmd[0].evalOnClientShortCircuitOutput(in);
    }

    public CommandOutput evalOnServer() throws FlException {
        int i;
        CommandOutput output = null;

        switch (this.type) {
        case 1:
            {
                CommandOutput[] outcmd;
                // The gather sits in finally so this process still calls allGatherObjects when the
                // wrapped command throws; the exception then propagates and the result is never
                // built.
                try {
                    output = this.cmd[0].evalOnServer();
                } finally {
                    // Gather the output of every node
                    if (FlNativeUtil.isCluster()) {
                        Object[] outobj = ClusterData.allGatherObjects(output);
                        outcmd = new CommandOutput[outobj.length];
                        for (i = 0; i < outobj.length; i++) {
                            // Entries that are not CommandOutput, including null from a process
                            // whose command produced nothing, become null slots.
                            outcmd[i] = outobj[i] instanceof CommandOutput ? (CommandOutput) outobj[i] : null;
                        }
                    } else {
                        outcmd = new CommandOutput[]{output};
                    }
                }
                // Example: three gathered entries give a four-slot result, slot 0 holding Integer
                // 3 and slots 1 to 3 holding entries 0 to 2.
                CommandOutput res = new CommandOutput(outcmd.length + 1);
                res.set(0, outcmd.length);
                for (i = 1; i <= outcmd.length; i++) {
                    res.set(i, outcmd[i-1]);
                }
                return res;
            }
        case 2:
            // Accepted range is 0 to getNrNodes()-1; any other node falls through to the exception
            // below.
            if (this.node >= 0 && this.node < ClusterData.getNrNodes()) {
                if (FlNativeUtil.isCluster() && this.node != ClusterData.getNodeNr()) {
                    // On the root, with short-circuit output, the target's streamed bytes are
                    // written to this command's output stream, and a CommandOutput sent instead of
                    // an end marker becomes the result.
                    if (ClusterData.isRoot() && this.shortCircuitOutput()) {
                        Object[] res = receiveShortCircuitOutput();
                        if ((Boolean) res[0]) {
                            output = (CommandOutput) res[1];
                        }
                    }
                    // Without short-circuit input the output comes from recvObject(node),
                    // replacing anything taken in the step above.
                    if (FlNativeUtil.isCluster() && !this.shortCircuitInput()) {
                        Object o = ClusterData.recvObject(this.node);
                        output = o instanceof CommandOutput ? (CommandOutput) o : null;
                    }
                } else {
                    try {
                        output = this.cmd[0].evalOnServer();
                    } finally {
                        // Sending in finally means a failed evaluation still sends, with output
                        // left null.
                        if (FlNativeUtil.isCluster() && !this.shortCircuitInput()) {
                            ClusterData.sendObject(output, this.node);
                        }
                    }
                }
                // On a non-target process without a received output this returns null.
                return output;
            }
            throw new FlException("Internal_error_cluster");
        case 3:
            {
                // Fewer commands than nodes is allowed: with 2 commands on 4 nodes, nodes 2 and 3
                // evaluate nothing and contribute null slots 3 and 4.
                if (this.cmd.length > ClusterData.getNrNodes()) {
                    throw new FlException("Internal_error_cluster");
                }
                CommandOutput[] outcmd;
                try {
                    if (FlNativeUtil.isCluster()) {
                        if (this.cmd.length > ClusterData.getNodeNr()) {
                            output = this.cmd[ClusterData.getNodeNr()].evalOnServer();
                        }
                    } else if (this.cmd.length > 0) {
                        output = this.cmd[0].evalOnServer();
                    }
                } finally {
                    if (FlNativeUtil.isCluster()) {
                        Object[] outobj = ClusterData.allGatherObjects(output);
                        outcmd = new CommandOutput[outobj.length];
                        for (i = 0; i < outobj.length; i++) {
                            outcmd[i] = outobj[i] instanceof CommandOutput ? (CommandOutput) outobj[i] : null;
                        }
                    } else {
                        outcmd = new CommandOutput[]{output};
                    }
                }
                CommandOutput res = new CommandOutput(outcmd.length + 1);
                res.set(0, outcmd.length);
                for (i = 1; i <= outcmd.length; i++) {
                    res.set(i, outcmd[i-1]);
                }
                return res;
            }
        default:
            return null;
        }
    }

    public CommandOutput evalOnClient() throws FlException {
        // Client side evaluates every wrapped command in order, and result slot i belongs to
        // cmd[i]. Each command first gets its server output: type 2 the whole output, types 1 and
        // 3 the gathered output of node i (slot i+1; node 0 is the root).
        CommandOutput out = getCommandOutput();
        CommandOutput res = new CommandOutput(this.cmd.length);
        for (int i = 0; i < this.cmd.length; i++) {
            // A null server output is passed unchanged to every wrapped command.
            this.cmd[i].setCommandOutput(
                this.type == 2 || out == null ? out : (CommandOutput) out.get(i + 1));
            res.set(i, this.cmd[i].evalOnClient());
        }
        return res;
    }

    /**
     * @see com.mivalio.commands.FlCommand#setShortCircuitInputStream(InputStream)
     */
    public void setShortCircuitInputStream(InputStream is) {
        switch(this.type) {
            case 1:
            case 2:
                this.cmd[0].setShortCircuitInputStream(is);
                break;
            case 3:
                // Mode 3 gives the stream to this node's own command, falling back to cmd[0]
                // outside a cluster or when no command exists for this node; other modes ignore
                // the call.
                if (!FlNativeUtil.isCluster() || this.cmd.length <= ClusterData.getNodeNr()) {
                    this.cmd[0].setShortCircuitInputStream(is);
                } else {
                    this.cmd[ClusterData.getNodeNr()].setShortCircuitInputStream(is);
                }
                break;
        }
    }

    /**
     * @see com.mivalio.commands.FlCommand#setShortCircuitOutputStream(OutputStream)
     */
    public void setShortCircuitOutputStream(OutputStream os) {
        // Root and non-cluster processes give the stream to cmd[0] in every mode; on other
        // processes only the mode 2 target gets one, a new FlByteChunkClusterOutputStream built
        // with 0.
        if (!FlNativeUtil.isCluster() || ClusterData.isRoot()) {
            this.cmd[0].setShortCircuitOutputStream(os);
        } else {
            switch(this.type) {
                case 1:
                    break;
                case 2:
                    if (this.node == ClusterData.getNodeNr()) {
                        this.cmd[0].setShortCircuitOutputStream(new FlByteChunkClusterOutputStream(0));
                    }
                    break;
                case 3:
                    break;
            }
        }
    }

    /**
     * @see com.mivalio.commands.FlCommand#getShortCircuitInputStream()
     */
    protected InputStream getShortCircuitInputStream() {
        return this.cmd[0].getShortCircuitInputStream();
    }

    /**
     * @see com.mivalio.commands.FlCommand#getShortCircuitOutputStream()
     */
    protected OutputStream getShortCircuitOutputStream() {
        return this.cmd[0].getShortCircuitOutputStream();
    }

    /**
     * @see com.mivalio.commands.FlCommand#shortCircuitInput()
     */
    public boolean shortCircuitInput() {
        return this.cmd[0].shortCircuitInput();
    }

    /**
     * @see com.mivalio.commands.FlCommand#shortCircuitOutput()
     */
    public boolean shortCircuitOutput() {
        return this.cmd[0].shortCircuitOutput();
    }

    /**
     * Reads objects from `node` until an EofMarker or a CommandOutput arrives, writing byte[]
     * chunks to the short-circuit output stream. After the first failed write the rest are still
     * read but dropped. Returns {Boolean hasRes, res}, and throws when a write or close failed and
     * no CommandOutput arrived.
     */
    private Object[] receiveShortCircuitOutput() throws FlException {
        boolean hasRes = false;
        CommandOutput res = null;
        OutputStream output = getShortCircuitOutputStream();
        boolean success = true;
        while (true) {
            Object o = null;
            try {
                o = ClusterData.recvObjectFrom(this.node);
            } catch (Throwable e) {
                throw new FlException("Failed_to_save_model.", e);
            }
            if (o instanceof EofMarker) {
                try {
                    // The stream is closed only if every write succeeded; a failed close counts as
                    // a failure.
                    if (success) {
                        output.close();
                    }
                } catch (IOException e) {
                    success = false;
                }
                break;
            } else if (o instanceof CommandOutput) {
                res = (CommandOutput) o;
                hasRes = true;
                // Clearing success skips closing the stream, while hasRes keeps the throw below
                // from firing.
                success = false;
                break;
            } else if (success) {
                try {
                    output.write((byte[]) o);
                } catch (IOException e) {
                    success = false;
                }
            }
        }
        if (!success && !hasRes) {
            throw new FlException("Failed_to_save_model.");
        }
        return new Object[]{new Boolean(hasRes), res};
    }

    public boolean clearReferences() {
        return this.cmd[0].clearReferences();
    }

    /**
     * In a cluster each process undoes only what evalOnServer ran on it: mode 1 cmd[0], mode 2
     * only on the target node, mode 3 its own index; outside a cluster every command is undone in
     * array order.
     */
    public void undoOnServer() throws FlException {
        if (FlNativeUtil.isCluster()) {
            switch (this.type) {
            case 1:
                this.cmd[0].undoOnServer();
                break;
            case 2:
                if (this.node == ClusterData.getNodeNr()) {
                    this.cmd[0].undoOnServer();
                }
                break;
            case 3:
                if (this.cmd.length > ClusterData.getNodeNr()) {
                    this.cmd[ClusterData.getNodeNr()].undoOnServer();
                }
                break;
            }
        } else {
            for (int i = 0; i < this.cmd.length; i++) {
                this.cmd[i].undoOnServer();
            }
        }
    }

    /**
     * Runs in reverse of the order evalOnClient used.
     */
    public void undoOnClient() throws FlException {
        for (int i = this.cmd.length - 1; i >= 0; i--) {
            this.cmd[i].undoOnClient();
        }
    }

    /**
     * Every wrapped command is redone on every process, with no per-mode selection.
     */
    public void redoOnServer() throws FlException {
        for (int i = 0; i < this.cmd.length; i++) {
            this.cmd[i].redoOnServer();
        }
    }

    public String toMatlab() throws FlException {
        StringBuffer s = new StringBuffer();
        // Texts are concatenated in array order with no separator; getLogMessage below does the
        // same.
        for (int i = 0; i < this.cmd.length; i++) {
            s.append(this.cmd[i].toMatlab());
        }
        return s.toString();
    }

    public String getLogMessage() {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < this.cmd.length; i++) {
            s.append(this.cmd[i].getLogMessage());
        }
        return s.toString();
    }

}
