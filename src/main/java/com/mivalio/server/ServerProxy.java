package com.mivalio.server;

import com.mivalio.commands.CommandOutput;
import com.mivalio.commands.FlCommand;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The client's way to the server. Without a server port (the system property
 * <code>mivalio.server.port</code>) the server side is this process: a command is evaluated
 * directly, as a copy marked as the server's. With a port, each command goes over a socket to the
 * {@link StartMivalio} listening on that loopback port, and its output comes back.
 * <p>
 * The exchange, on one object stream each way: the client writes the command, then, for a command
 * with short-circuit input, the chunks of its input ({@link FlByteChunkOutputStream}); the server
 * writes, for a command with short-circuit output, the chunks of its output, and then the
 * command's {@link CommandOutput}. A server error comes back as a CommandOutput carrying the
 * FlException, which eval throws; in a short-circuit output it takes the place of the rest of the
 * chunks.
 */
public class ServerProxy {
    /** The system property that gives the port of the server to use. */
    public static final String PORT_PROPERTY = "mivalio.server.port";

    private static Socket socket;
    private static ObjectOutputStream out;
    private static ObjectInputStream in;

    private static Integer serverPort() {
        return Integer.getInteger(PORT_PROPERTY);
    }

    /** True when commands are evaluated in this process. */
    public static boolean isDirectEval() {
        return serverPort() == null;
    }

    /** True when the server is this process, so that it sees the client's files as they are. */
    public static boolean isLocalServer() {
        return isDirectEval();
    }

    /** Evaluates the command on the server side and returns its output. */
    public static CommandOutput eval(FlCommand cmd) throws FlException {
        if (isDirectEval())
            return evalDirect(cmd);
        synchronized (ServerProxy.class) {
            try {
                connect();
                return send(cmd, out, in);
            } catch (IOException e) {
                disconnect();
                throw new FlException("Lost_connection_to_server.", e);
            }
        }
    }

    /**
     * Drops the references that the connection's streams hold to the objects sent, after a
     * command that moved much data.
     */
    public static synchronized void clearReferences() {
        if (out != null) {
            try {
                out.reset();
            } catch (IOException e) {
                disconnect();
            }
        }
    }

    private static void connect() throws IOException {
        if (socket != null)
            return;
        socket = new Socket(InetAddress.getLoopbackAddress(), serverPort());
        out = new ObjectOutputStream(socket.getOutputStream());
        out.flush();
        in = new FlObjectInputStream(socket.getInputStream());
    }

    private static void disconnect() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            FlLogger.printStackTrace(e);
        }
        socket = null;
        out = null;
        in = null;
    }

    /**
     * Direct evaluation: a copy of the command (as the server would get it) is evaluated, with its
     * short-circuit streams passed through memory.
     */
    private static CommandOutput evalDirect(FlCommand cmd) throws FlException {
        if (cmd.shortCircuitInput() || cmd.shortCircuitOutput()) {
            try {
                ByteArrayOutputStream toServer = new ByteArrayOutputStream();
                ObjectOutputStream clientOut = new ObjectOutputStream(toServer);
                clientOut.flush();
                ByteArrayOutputStream toClient = new ByteArrayOutputStream();
                ObjectOutputStream serverOut = new ObjectOutputStream(toClient);
                serverOut.flush();
                FlException clientError = sendCommand(cmd, clientOut);
                ObjectInputStream serverIn = new FlObjectInputStream(new ByteArrayInputStream(toServer.toByteArray()));
                serve((FlCommand) serverIn.readObject(), serverIn, serverOut);
                ObjectInputStream clientIn = new FlObjectInputStream(new ByteArrayInputStream(toClient.toByteArray()));
                return receiveOutput(cmd, clientIn, clientError);
            } catch (IOException | ClassNotFoundException e) {
                throw new FlException("Failed_to_transfer_data_to_server.", e);
            }
        }
        FlCommand copy = copy(cmd);
        copy.setSender(1);
        return check(run(copy));
    }

    private static FlCommand copy(FlCommand cmd) throws FlException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(buf);
            oos.writeObject(cmd);
            oos.close();
            return (FlCommand) new FlObjectInputStream(new ByteArrayInputStream(buf.toByteArray())).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new FlException("Failed_to_transfer_data_to_server.", e);
        }
    }

    /** The client side of one exchange. */
    static CommandOutput send(FlCommand cmd, ObjectOutputStream out, ObjectInputStream in)
            throws FlException, IOException {
        FlException clientError = sendCommand(cmd, out);
        return receiveOutput(cmd, in, clientError);
    }

    /**
     * Writes the command and its short-circuit input. An error of the client's part of the input
     * ends the input as failed and is returned, to be thrown once the server has answered.
     */
    private static FlException sendCommand(FlCommand cmd, ObjectOutputStream out) throws IOException {
        out.reset();
        out.writeObject(cmd);
        out.flush();
        if (!cmd.shortCircuitInput())
            return null;
        FlByteChunkOutputStream chunks = new FlByteChunkOutputStream(out);
        FlException error = null;
        try {
            cmd.evalOnClientShortCircuitInput(chunks);
        } catch (FlException e) {
            error = e;
        }
        if (!chunks.isEnded())
            chunks.end(error == null);
        return error;
    }

    /** Reads the command's output, through its short-circuit output if it has one. */
    private static CommandOutput receiveOutput(FlCommand cmd, ObjectInputStream in, FlException clientError)
            throws FlException, IOException {
        CommandOutput output;
        if (cmd.shortCircuitOutput()) {
            Object[] res;
            try {
                res = cmd.evalOnClientShortCircuitOutput(in);
            } catch (FlException e) {
                readOutput(in);
                throw e;
            }
            output = Boolean.TRUE.equals(res[0]) ? (CommandOutput) res[1] : readOutput(in);
        } else {
            output = readOutput(in);
        }
        if (clientError != null)
            throw clientError;
        return check(output);
    }

    /** The server's output of the command, after what is left of its transfers. */
    private static CommandOutput readOutput(ObjectInputStream in) throws FlException, IOException {
        while (true) {
            Object o;
            try {
                o = in.readObject();
            } catch (ObjectStreamException e) {
                // The server could not write the output (the reader sees WriteAbortedException).
                throw new FlException("Failed_to_transfer_data_from_server.", e);
            } catch (ClassNotFoundException e) {
                throw new FlException("Failed_to_transfer_data_from_server.", e);
            }
            if (o == null || o instanceof CommandOutput)
                return (CommandOutput) o;
        }
    }

    private static CommandOutput check(CommandOutput output) throws FlException {
        if (output != null && output.error())
            throw output.getException();
        return output;
    }

    /** Runs the server's part of the command; an error becomes an output carrying it. */
    static CommandOutput run(FlCommand cmd) {
        try {
            return cmd.runServerCode();
        } catch (FlException e) {
            return new CommandOutput(e);
        } catch (Throwable t) {
            FlLogger.printStackTrace(t);
            return new CommandOutput(t);
        }
    }

    /** The server side of one exchange, for a command read from <code>in</code>. */
    static void serve(FlCommand cmd, ObjectInputStream in, ObjectOutputStream out) throws IOException {
        cmd.setSender(1);
        FlByteChunkInputStream scIn = null;
        FlByteChunkOutputStream scOut = null;
        if (cmd.shortCircuitInput()) {
            scIn = new FlByteChunkInputStream(in);
            cmd.setShortCircuitInputStream(scIn);
        }
        if (cmd.shortCircuitOutput()) {
            scOut = new FlByteChunkOutputStream(out);
            cmd.setShortCircuitOutputStream(scOut);
        }
        CommandOutput output = run(cmd);
        if (scIn != null)
            scIn.drain();
        if (scOut != null && !scOut.isEnded()) {
            if (output != null && output.error()) {
                scOut.end(output);
                out.reset();
                return;
            }
            scOut.end(true);
        }
        try {
            out.writeObject(output);
        } catch (ObjectStreamException e) {
            // The stream marks the write as aborted; the client reports it.
            FlLogger.printStackTrace(e);
        }
        out.flush();
        out.reset();
    }
}
