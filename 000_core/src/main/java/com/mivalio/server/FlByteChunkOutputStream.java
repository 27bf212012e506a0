package com.mivalio.server;

public class FlByteChunkOutputStream {
}
