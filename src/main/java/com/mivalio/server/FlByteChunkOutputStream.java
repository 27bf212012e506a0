package com.mivalio.server;

import com.mivalio.commands.CommandOutput;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Sends a stream of bytes through an object stream (the connection between client and server) as
 * byte-array chunks, ended by an {@link EofMarker}. Closing this stream ends the transfer; it
 * leaves the object stream open.
 */
public class FlByteChunkOutputStream extends OutputStream {
    private static final int CHUNK_SIZE = 64 * 1024;

    private final ObjectOutputStream out;
    private final byte[] buf = new byte[CHUNK_SIZE];
    private int count;
    private boolean ended;

    public FlByteChunkOutputStream(ObjectOutputStream out) {
        this.out = out;
    }

    /** Sends one object of the transfer. */
    protected void send(Object o) throws IOException {
        out.writeUnshared(o);
    }

    /** Makes what was sent go out. */
    protected void push() throws IOException {
        out.flush();
    }

    public void write(int b) throws IOException {
        checkOpen();
        if (count == buf.length)
            sendChunk();
        buf[count++] = (byte) b;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        checkOpen();
        while (len > 0) {
            if (count == buf.length)
                sendChunk();
            int n = Math.min(len, buf.length - count);
            System.arraycopy(b, off, buf, count, n);
            count += n;
            off += n;
            len -= n;
        }
    }

    public void flush() throws IOException {
        if (!ended) {
            sendChunk();
            push();
        }
    }

    public void close() throws IOException {
        if (!ended)
            end(true);
    }

    /**
     * Ends the transfer. With <code>ok</code> false the receiver drops what it got: the sender
     * could not read all its data.
     */
    public void end(boolean ok) throws IOException {
        checkOpen();
        if (ok)
            sendChunk();
        count = 0;
        ended = true;
        send(new EofMarker(ok));
        push();
    }

    /** Ends the transfer with the server's output in place of the rest of the data. */
    void end(CommandOutput output) throws IOException {
        count = 0;
        ended = true;
        send(output);
        push();
    }

    boolean isEnded() {
        return ended;
    }

    private void sendChunk() throws IOException {
        if (count > 0) {
            send(Arrays.copyOf(buf, count));
            count = 0;
        }
    }

    private void checkOpen() throws IOException {
        if (ended)
            throw new IOException("Transfer already ended.");
    }
}
