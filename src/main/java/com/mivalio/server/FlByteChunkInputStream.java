package com.mivalio.server;

import com.mivalio.commands.CommandOutput;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Reads the bytes that a {@link FlByteChunkOutputStream} sent through an object stream. The
 * transfer ends at an {@link EofMarker}, or at a {@link CommandOutput} that the server sent in
 * place of the rest (it failed); reading past a failed end throws. Closing this stream drains the
 * transfer and leaves the object stream open.
 */
public class FlByteChunkInputStream extends InputStream {
    private final ObjectInputStream in;
    private byte[] chunk = new byte[0];
    private int pos;
    private boolean ended;
    private boolean ok;
    private CommandOutput output;

    public FlByteChunkInputStream(ObjectInputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        if (!fill())
            return -1;
        return chunk[pos++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (!fill())
            return -1;
        int n = Math.min(len, chunk.length - pos);
        System.arraycopy(chunk, pos, b, off, n);
        pos += n;
        return n;
    }

    public int available() {
        return chunk.length - pos;
    }

    public void close() throws IOException {
        drain();
    }

    /** Reads and drops the rest of the transfer, up to its end. */
    public void drain() throws IOException {
        while (!ended)
            next();
        chunk = new byte[0];
        pos = 0;
    }

    /** The server's output that ended the transfer in place of the data, or null. */
    public CommandOutput getOutput() {
        return output;
    }

    /** False at a complete end of the transfer; throws at a failed one. */
    private boolean fill() throws IOException {
        while (pos == chunk.length) {
            if (ended) {
                if (ok)
                    return false;
                throw new IOException("The transfer failed.");
            }
            next();
        }
        return true;
    }

    private void next() throws IOException {
        Object o;
        try {
            o = in.readUnshared();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
        if (o instanceof byte[]) {
            chunk = (byte[]) o;
            pos = 0;
        } else if (o instanceof EofMarker) {
            ended = true;
            ok = ((EofMarker) o).isComplete();
        } else if (o instanceof CommandOutput) {
            ended = true;
            ok = false;
            output = (CommandOutput) o;
        } else {
            throw new IOException("Unexpected object in a transfer: "
                    + (o == null ? "null" : o.getClass().getName()));
        }
    }
}
