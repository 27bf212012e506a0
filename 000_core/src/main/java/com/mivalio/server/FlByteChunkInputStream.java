package com.mivalio.server;

public class FlByteChunkInputStream {
}
