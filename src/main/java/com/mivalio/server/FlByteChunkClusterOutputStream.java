package com.mivalio.server;

import com.mivalio.util.FlException;

import java.io.IOException;

/** Sends a stream of bytes to a cluster node as byte-array chunks, ended by an {@link EofMarker}. */
public class FlByteChunkClusterOutputStream extends FlByteChunkOutputStream {
    private final int node;

    public FlByteChunkClusterOutputStream(int node) {
        super(null);
        this.node = node;
    }

    protected void send(Object o) throws IOException {
        try {
            ClusterData.sendObject(o, node);
        } catch (FlException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Each object goes to the node as it is sent: nothing waits to be pushed. */
    protected void push() {
    }
}
